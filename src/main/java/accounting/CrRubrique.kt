/*
 * Lists the association's income-statement rubrics, each with a display label and an ordre rank.
 * Ranks 1 to 6 are income rubrics and 7 to 11 are expense rubrics, so sorting by ordre puts all
 * income before expenses.
 */
package accounting

/**
 * Rubriques du compte de résultat d'une association.
 */
enum class CrRubrique(val label: String, val ordre: Int) {
    // ── Produits ──────────────────────────────────────────────────────────
    COTISATIONS                       ("Cotisations",                               1),
    VENTES_PRESTATIONS                ("Ventes de biens et prestations de services", 2),
    SUBVENTIONS                       ("Subventions d'exploitation",               3),
    DONS_MECENAT                      ("Dons manuels et mécénat",                   4),
    LEGS_LIBERALITES                  ("Legs, donations et libéralités",            5),
    /**
     * Also the value CrRubricMapping.forProduit returns for any income account it does not list.
     */
    AUTRES_PRODUITS                   ("Autres produits de gestion courante",       6),
    // ── Charges ───────────────────────────────────────────────────────────
    ACHATS                            ("Achats",                                    7),
    AUTRES_ACHATS_CHARGES_EXTERNES    ("Autres achats et charges externes",         8),
    DOTATIONS                         ("Dotations aux amortissements",              9),
    /**
     * CrRubricMapping puts the book value of disposals and the commitments on allocated resources
     * here.
     */
    CHARGES_EXCEPTIONNELLES           ("Charges exceptionnelles",                  10),
    /**
     * Also the value CrRubricMapping.forCharge returns for any expense account it does not list.
     */
    AUTRES_CHARGES                    ("Autres charges de gestion courante",       11),
}
