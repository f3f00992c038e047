/*
 * Holds a balance sheet's debt lines as BilanMontant values and sums all nine of them in total().
 */
package pdf

/**
 * Only empruntsDettesFinancieresDiverses has no default, so every caller must pass it; the other
 * eight default to BilanMontant.ZERO.
 */
data class BilanDettes(
    val empruntsObligataires: BilanMontant = BilanMontant.ZERO,
    val empruntsEtablissementsCredit: BilanMontant = BilanMontant.ZERO,
    val empruntsDettesFinancieresDiverses: BilanMontant,
    val dettesFournisseurs: BilanMontant = BilanMontant.ZERO,
    val dettesLegsDonations: BilanMontant = BilanMontant.ZERO,
    val dettesFiscalesSociales: BilanMontant = BilanMontant.ZERO,
    val dettesSurImmobilisations: BilanMontant = BilanMontant.ZERO,
    val autresDettes: BilanMontant = BilanMontant.ZERO,
    val produitsConstatesAvance: BilanMontant = BilanMontant.ZERO,
) {
    /**
     * Chains BilanMontant's plus left to right over all nine fields; a new field counts toward the
     * total only once it is added here.
     */
    fun total(): BilanMontant =
        empruntsObligataires +
            empruntsEtablissementsCredit +
            empruntsDettesFinancieresDiverses +
            dettesFournisseurs +
            dettesLegsDonations +
            dettesFiscalesSociales +
            dettesSurImmobilisations +
            autresDettes +
            produitsConstatesAvance
}
