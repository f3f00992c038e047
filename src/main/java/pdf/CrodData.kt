package pdf

import model.CrodDestination
import model.CrodOrigine

/**
 * Compte de résultat par origine et destination (CROD) d'un exercice :
 * produits ventilés par origine, charges ventilées par destination.
 */
data class CrodData(
    val year: Int,
    val produitsParOrigine: Map<CrodOrigine, Double>,
    val chargesParDestination: Map<CrodDestination, Double>,
) {
    fun totalProduits(): Double = produitsParOrigine.values.sum()

    fun totalCharges(): Double = chargesParDestination.values.sum()

    /**
     * Negative for a deficit, e.g. produits 1000.0 and charges 1200.0 give -200.0.
     */
    fun excedent(): Double = totalProduits() - totalCharges()
}
