package model

/**
 * Dépense globale.
 *
 * Période couverte : periodeCouverteDebutMois (1–12) et periodeCouverteDureeMois
 * (1=mensuel, 2=bimestriel, 3=trimestriel, 4=quadrimestriel(4 mois),
 * 6=semestriel(6 mois), 12=annuel).
 * Mois couverts sur l'année courante = min(13-début, durée) ; l'excédent
 * est porté sur l'année suivante.
 */
data class GlobalExpense(
    val id: Int = 0,
    val label: String,
    val supplier: String? = null,
    val amount: Double,
    val date: Long,
    val category: GlobalExpenseCategory,
    val destinationOverride: CrodDestination? = null,
    val dateReceptionReelle: Long? = null,
    val periodeCouverteDebutMois: Int? = null,   // 1–12 (janvier=1, décembre=12)
    val periodeCouverteDureeMois: Int? = null,   // durée couverte en mois
    // identifiant du lot d'import ayant produit la ligne
    val importBatchId: Int? = null,
    val notes: String? = null,
    // date de création
    val createdAt: Long = 0L
) {
    /**
     * Charge constatée d'avance : part du montant reportée sur l'année SUIVANTE.
     * Retourne 0.0 si aucune période valide n'est définie.
     * Formule : amount × (mois couverts dans l'année suivante / durée totale)
     * où mois couverts dans l'année suivante = durée - min(13 - debutMois, dureeMois), borné à 0..12.
     */
    fun chargeConstateeAvance(): Double {
        val debut = periodeCouverteDebutMois ?: return 0.0
        val duree = periodeCouverteDureeMois ?: return 0.0
        // A non-positive duration or a month outside 1..12 yields no deferred share, so the
        // division below never divides by zero.
        if (duree <= 0 || debut !in 1..12) return 0.0
        // Months from the start month through December: start 11 gives 2.
        val moisAnneeCourante = minOf(13 - debut, duree)
        // The carry-over is capped at 12 months even for longer durations.
        val moisAnneeSuivante = (duree - moisAnneeCourante).coerceIn(0, 12)
        // Amount 300, start 11, duration 3: 300 × 1 / 3 = 100.
        return if (moisAnneeSuivante <= 0) 0.0 else amount * moisAnneeSuivante / duree
    }
}
