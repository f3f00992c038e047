/*
 * Assigns an income-statement rubric to an account number using two private lookup tables, one for
 * income accounts and one for expense accounts. The caller picks forProduit or forCharge, and only
 * that one table is searched. Matching is an exact string comparison. A number missing from the
 * table falls back to AUTRES_PRODUITS or AUTRES_CHARGES, so a lookup never fails and never returns
 * null. Some keys come from PcgMapping constants. Because mapOf keeps the last value for a
 * repeated key, a constant equal to a literal listed further down takes that later rubric.
 */
package accounting

object CrRubricMapping {

    /**
     * Income table used by forProduit. A number must be written exactly as listed: "754000" gives
     * DONS_MECENAT, while an unlisted "754050" gets the AUTRES_PRODUITS default.
     */
    private val produitsMap: Map<String, CrRubrique> = mapOf(
        PcgMapping.COTISATION.number              to CrRubrique.COTISATIONS,
        PcgMapping.SERVICE.number                 to CrRubrique.VENTES_PRESTATIONS,
        PcgMapping.GOODS_SALE.number              to CrRubrique.VENTES_PRESTATIONS,
        PcgMapping.SUBVENTION.number              to CrRubrique.SUBVENTIONS,
        "754000"                           to CrRubrique.DONS_MECENAT,
        "754100"                           to CrRubrique.DONS_MECENAT,
        "754200"                           to CrRubrique.DONS_MECENAT,
        "754300"                           to CrRubrique.DONS_MECENAT,
        "754400"                           to CrRubrique.DONS_MECENAT,
        "754500"                           to CrRubrique.DONS_MECENAT,
        "754800"                           to CrRubrique.DONS_MECENAT,
        "754900"                           to CrRubrique.DONS_MECENAT,
        "755000"                           to CrRubrique.DONS_MECENAT,
        "756100"                           to CrRubrique.DONS_MECENAT,
        "756200"                           to CrRubrique.DONS_MECENAT,
        "756300"                           to CrRubrique.DONS_MECENAT,
        "756400"                           to CrRubrique.DONS_MECENAT,
        "758100"                           to CrRubrique.DONS_MECENAT,
        "758200"                           to CrRubrique.DONS_MECENAT,
        PcgMapping.LEGS_PRODUIT.number            to CrRubrique.LEGS_LIBERALITES,
        PcgMapping.UTILISATION_FONDS_REPORTES.number to CrRubrique.LEGS_LIBERALITES,
        PcgMapping.REVENU_DIVERS.number           to CrRubrique.AUTRES_PRODUITS,
        PcgMapping.PRODUITS_CESSIONS.number       to CrRubrique.AUTRES_PRODUITS,
        PcgMapping.REPRISE_FONDS_DEDIES.number    to CrRubrique.AUTRES_PRODUITS,
        "768000"                           to CrRubrique.AUTRES_PRODUITS
    )

    /**
     * Expense table used by forCharge. Only exact numbers match, so "606100" gives
     * AUTRES_ACHATS_CHARGES_EXTERNES, but "606000" is not listed and falls to AUTRES_CHARGES
     * rather than ACHATS.
     */
    private val chargesMap: Map<String, CrRubrique> = mapOf(
        "601000"  to CrRubrique.ACHATS,
        "606100"  to CrRubrique.AUTRES_ACHATS_CHARGES_EXTERNES,
        "615000"  to CrRubrique.AUTRES_ACHATS_CHARGES_EXTERNES,
        "618100"  to CrRubrique.AUTRES_ACHATS_CHARGES_EXTERNES,
        "623000"  to CrRubrique.AUTRES_ACHATS_CHARGES_EXTERNES,
        "626000"  to CrRubrique.AUTRES_ACHATS_CHARGES_EXTERNES,
        PcgMapping.DOTATIONS_AMORTISSEMENTS.number to CrRubrique.DOTATIONS,
        PcgMapping.VALEUR_COMPTABLE_CESSIONS.number to CrRubrique.CHARGES_EXCEPTIONNELLES,
        PcgMapping.ENGAGEMENTS_RESSOURCES_AFFECTEES.number to CrRubrique.CHARGES_EXCEPTIONNELLES,
        "658000"  to CrRubrique.AUTRES_CHARGES
    )

    /** Rubrique CR pour un compte produit donné */
    fun forProduit(accountNumber: String): CrRubrique =
        produitsMap[accountNumber] ?: CrRubrique.AUTRES_PRODUITS

    /** Rubrique CR pour un compte charge donné */
    fun forCharge(accountNumber: String): CrRubrique =
        chargesMap[accountNumber] ?: CrRubrique.AUTRES_CHARGES
}
