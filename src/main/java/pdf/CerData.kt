/*
 * Holds a year's collected resources by origin and its uses by destination. Totals are sums of the
 * map values, and the collected total is compared against CrodMapping.SEUIL_APG.
 */
package pdf

import accounting.CrodMapping
import model.CrodDestination
import model.CrodOrigine

data class CerData(
    val year: Int,
    /** Map<CrodOrigine, montant> — généralement uniquement generosites_publiques */
    val ressourcesCollectees: Map<CrodOrigine, Double>,
    /** Map<CrodDestination, montant> */
    val emplois: Map<CrodDestination, Double>,
    val ressourcesReporteesOuverture: Double = 0.0,
    val ressourcesReporteesCloture: Double = 0.0,
    /** Valorisation des contributions volontaires en nature. */
    val contributionsVolontairesNature: Double,
    /** Fonds dédiés. */
    val fondsDedies: Double
) {
    fun totalRessourcesCollectees(): Double = ressourcesCollectees.values.sum()
    fun totalEmplois(): Double = emplois.values.sum()
    /**
     * True when the total equals or exceeds the threshold.
     */
    fun seuilAtteint(): Boolean = totalRessourcesCollectees() >= CrodMapping.SEUIL_APG
}
