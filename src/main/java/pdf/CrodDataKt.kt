@file:JvmName("CrodDataKt")

package pdf

import model.CrodDestination
import model.CrodOrigine

/** Construction pure du CROD à partir des entrées brutes, sans accès au
 *  repository. Les destinations absentes de la saisie valent 0. */
fun buildCrodData(input: CrodRawInputs): CrodData = CrodData(
    year = input.year,
    produitsParOrigine = mapOf(
        CrodOrigine.DONS_MANUELS to input.donsManuels,
        CrodOrigine.LEGS_DONATIONS_ASSURANCES_VIE to input.legsDonationsAssuranceVie,
        CrodOrigine.MECENAT to input.mecenat,
        CrodOrigine.SUBVENTIONS_CONCOURS_PUBLICS to input.subventionsConcoursPublics,
        CrodOrigine.AUTRES_PRODUITS to input.autresProduits,
    ),
    chargesParDestination = mapOf(
        CrodDestination.MISSIONS_SOCIALES to (input.chargesParDestination[CrodDestination.MISSIONS_SOCIALES] ?: 0.0),
        CrodDestination.FRAIS_RECHERCHE_FONDS to (input.chargesParDestination[CrodDestination.FRAIS_RECHERCHE_FONDS] ?: 0.0),
        CrodDestination.FRAIS_FONCTIONNEMENT to (input.chargesParDestination[CrodDestination.FRAIS_FONCTIONNEMENT] ?: 0.0),
        CrodDestination.DOTATIONS_PROVISIONS to input.dotationsAmortissements,
        CrodDestination.ENGAGEMENTS_A_REALISER to input.engagementsARealiser,
        CrodDestination.IMPOTS to input.impots,
    ),
)
