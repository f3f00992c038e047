/*
 * Holds two amounts, the first defaulting to zero; total adds them separately for each period.
 */
package pdf

data class BilanFondsReportesDedies(
    val fondsReportesLegsDonations: BilanMontant = BilanMontant.ZERO,
    val fondsDedies: BilanMontant
) {
    fun total(): BilanMontant = fondsReportesLegsDonations + fondsDedies
}
