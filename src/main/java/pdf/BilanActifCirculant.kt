/*
 * Holds the current-assets section of the balance sheet as eight amounts, all defaulting to zero
 * except disponibilites, which every caller must supply; total() gives the section sum that
 * BilanData.totalActif adds to the other asset sections.
 */
package pdf

/** Actif circulant du bilan. */
data class BilanActifCirculant(
    val stocks: BilanMontant = BilanMontant.ZERO,
    val creancesClientsUsagers: BilanMontant = BilanMontant.ZERO,
    val creancesLegsDonations: BilanMontant = BilanMontant.ZERO,
    val autresCreances: BilanMontant = BilanMontant.ZERO,
    val valeursMobilieresPlacement: BilanMontant = BilanMontant.ZERO,
    val instrumentsTresorerie: BilanMontant = BilanMontant.ZERO,
    val disponibilites: BilanMontant,
    val chargesConstateesAvance: BilanMontant = BilanMontant.ZERO
) {
    /**
     * Adds all eight items with BilanMontant's + operator, so an item left at its ZERO default
     * adds nothing to the section total.
     */
    fun total() = stocks + creancesClientsUsagers + creancesLegsDonations +
            autresCreances + valeursMobilieresPlacement + instrumentsTresorerie +
            disponibilites + chargesConstateesAvance
}
