/*
 * Holds a balance sheet's equity lines as BilanMontant values and sums all nine of them in
 * total().
 */
package pdf

/**
 * reportANouveau and excedentExercice have no default and must be passed; the remaining seven
 * default to BilanMontant.ZERO.
 */
data class BilanFondsPropres(
    val fondsPropresSansDroitReprise: BilanMontant = BilanMontant.ZERO,
    val fondsPropresAvecDroitReprise: BilanMontant = BilanMontant.ZERO,
    val ecartsReevaluation: BilanMontant = BilanMontant.ZERO,
    val reserves: BilanMontant = BilanMontant.ZERO,
    val reportANouveau: BilanMontant,
    val excedentExercice: BilanMontant,
    val fondsPropresConsomptibles: BilanMontant = BilanMontant.ZERO,
    val subventionsInvestissement: BilanMontant = BilanMontant.ZERO,
    val provisionsReglementees: BilanMontant = BilanMontant.ZERO,
) {
    /**
     * Sums through BilanMontant's plus in declaration order, so any added field counts only once
     * it is listed here.
     */
    fun total(): BilanMontant =
        fondsPropresSansDroitReprise +
            fondsPropresAvecDroitReprise +
            ecartsReevaluation +
            reserves +
            reportANouveau +
            excedentExercice +
            fondsPropresConsomptibles +
            subventionsInvestissement +
            provisionsReglementees
}
