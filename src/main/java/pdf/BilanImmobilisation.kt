/*
 * Pairs brut and amortissement amounts, and net is recomputed on every read.
 */
package pdf

data class BilanImmobilisation(
    val brut: BilanMontant,
    val amortissement: BilanMontant
) {
    /**
     * For example, brut (100, 80) with amortissement (30, 20) gives net (70, 60).
     */
    val net: BilanMontant
        get() = BilanMontant(brut.n - amortissement.n, brut.n1 - amortissement.n1)

    companion object {
        val ZERO = BilanImmobilisation(BilanMontant.ZERO, BilanMontant.ZERO)
    }
}
