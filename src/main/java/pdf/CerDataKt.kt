@file:JvmName("CerDataKt")

package pdf

import accounting.CrodMapping

/**
 * Construit un CerData depuis un CrodData existant.
 * Le CER ne retient que les ressources issues de la générosité publique.
 * Les emplois reprennent les charges par destination du CROD.
 */
fun buildCerData(
    crod: CrodData,
    contributionsVolontairesNature: Double,
    fondsDedies: Double
): CerData {
    // Carried-forward resources are always 0.0 here, and emplois is the CROD map as is.
    return CerData(
        year = crod.year,
        ressourcesCollectees = crod.produitsParOrigine.filterKeys {
            // Keys for which isGenerositePublique is false are dropped, and kept amounts are
            // unchanged.
            with(CrodMapping) { it.isGenerositePublique() }
        },
        emplois = crod.chargesParDestination,
        ressourcesReporteesOuverture = 0.0,
        ressourcesReporteesCloture = 0.0,
        contributionsVolontairesNature = contributionsVolontairesNature,
        fondsDedies = fondsDedies
    )
}
