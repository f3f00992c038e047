package pdf

import model.CrodDestination

/**
 * Montants bruts de recettes et de charges servant à construire le CROD.
 * Les impôts valent 0 par défaut.
 */
data class CrodRawInputs(
    val year: Int,
    val donsManuels: Double,
    val legsDonationsAssuranceVie: Double,
    val mecenat: Double,
    val subventionsConcoursPublics: Double,
    val autresProduits: Double,
    val chargesParDestination: Map<CrodDestination, Double>,
    val dotationsAmortissements: Double,
    val engagementsARealiser: Double,
    val impots: Double = 0.0,
)
