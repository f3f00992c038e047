/*
 * Holds one amount for each of two periods, n and n1, and n1 defaults to zero.
 */
package pdf

data class BilanMontant(val n: Double, val n1: Double = 0.0) {
    /**
     * Adds each period separately, so (1, 2) + (3, 4) = (4, 6).
     */
    operator fun plus(other: BilanMontant): BilanMontant =
        BilanMontant(n + other.n, n1 + other.n1)

    companion object {
        val ZERO = BilanMontant(0.0, 0.0)
    }
}
