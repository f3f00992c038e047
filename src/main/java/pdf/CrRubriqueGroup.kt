/*
 * Groups CrLigne entries under a CrRubrique; total re-sums their amounts on each read.
 */
package pdf

import accounting.CrRubrique

data class CrRubriqueGroup(
    val rubrique: CrRubrique,
    val lignes: List<CrLigne>,
) {
    val total: Double get() = lignes.sumOf { it.amount }
}
