/*
 * Holds two provision amounts, both defaulting to zero; total adds them separately for each
 * period.
 */
package pdf

data class BilanProvisions(
    val provisionsPourRisques: BilanMontant = BilanMontant.ZERO,
    val provisionsPourCharges: BilanMontant = BilanMontant.ZERO
) {
    fun total(): BilanMontant = provisionsPourRisques + provisionsPourCharges
}
