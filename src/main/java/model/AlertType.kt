package model

/**
 * Renaming a constant changes its name() and reordering changes its ordinal(), which shifts any
 * value stored from either.
 */
enum class AlertType {
    CASH_NOT_DEPOSITED,          // Espèces non déposées
    CASH_REGISTER_NOT_CLOSED,    // Arrêté de caisse non fait
    FISCAL_RECEIPT_PENDING,      // Reçu fiscal en attente
    COLLECTION_NOT_VALIDATED,    // Collecte non validée
    COLLECTION_NOT_DEPOSITED,    // Collecte non versée au compte
    /**
     * There is one deposit alert for each of the COTISATIONS, SERVICES, GOODS and REVENUS_DIVERS
     * categories in AppCategory.
     */
    COTISATION_NOT_DEPOSITED,    // Adhésions non déposées en banque
    SERVICES_NOT_DEPOSITED,      // Prestations/services non déposés en banque
    GOODS_NOT_DEPOSITED,         // Ventes de biens non déposées en banque
    REVENUS_DIVERS_NOT_DEPOSITED, // Revenus divers non déposés en banque
    PLEDGE_OVERDUE,              // Engagement en retard
    LOAN_OVERDUE,                // Prêt en retard
    LOAN_ATTESTATION_MISSING,    // Attestation prêt manquante
    FOREIGN_DONATIONS_THRESHOLD, // Seuil dons étranger atteint
    BANK_STATEMENT_REMINDER,     // Rappel relevé bancaire
    CAC_THRESHOLD_DONATIONS,     // Seuil commissaire aux comptes (dons)
    CAC_THRESHOLD_FOREIGN,       // Seuil CAC (dons étrangers)
    CER_THRESHOLD                // Seuil CER
}
