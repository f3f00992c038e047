package pdf

import kotlin.math.abs

/**
 * Racine du bilan complet. Totaux calculés à la demande (jamais stockés).
 */
data class BilanData(
    val year: Int,
    val actifImmobilise: BilanActifImmobilise,
    val actifCirculant: BilanActifCirculant,
    val fondsPropres: BilanFondsPropres,
    val fondsReportesDedies: BilanFondsReportesDedies,
    val provisions: BilanProvisions,
    val dettes: BilanDettes,
    val ecartsConversionActif: BilanMontant = BilanMontant.ZERO,
    val ecartsConversionPassif: BilanMontant = BilanMontant.ZERO
) {
    /**
     * Fixed assets count at their net value, not gross, so cumulative depreciation lowers total
     * assets.
     */
    fun totalActif(): BilanMontant = actifImmobilise.totalNet() + actifCirculant.total() + ecartsConversionActif

    fun totalPassif(): BilanMontant = fondsPropres.total() + fondsReportesDedies.total() +
            provisions.total() + dettes.total() + ecartsConversionPassif

    /** Vrai si le total actif et le total passif sont égaux, à la tolérance près, pour N et N-1. Contrôle de cohérence en lecture seule. */
    fun isBalanced(tolerance: Double = 0.01): Boolean {
        val a = totalActif(); val p = totalPassif()
        // Both years must balance. The comparison is strict, so a gap of exactly the tolerance
        // fails: 1000.00 against 1000.005 passes at 0.01, but not a gap of 0.01.
        return abs(a.n - p.n) < tolerance && abs(a.n1 - p.n1) < tolerance
    }
}
