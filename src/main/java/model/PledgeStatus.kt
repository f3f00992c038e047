package model

/** Statut d'une promesse de don */
enum class PledgeStatus(val label: String) {
    /**
     * The label holds the French display text for each status.
     */
    PENDING("En attente"),
    FULFILLED("Honorée"),
    CANCELLED("Annulée")
}
