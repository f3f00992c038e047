/*
 * Lists the sources a donation can come from, each constant carrying the French label shown for
 * it.
 */
package model

/** CROD donation origine (source). */
enum class CrodOrigine(val label: String) {
    DONS_MANUELS("Dons manuels"),
    LEGS_DONATIONS_ASSURANCES_VIE("Legs, donations et assurances-vie"),
    MECENAT("Mécénat"),
    SUBVENTIONS_CONCOURS_PUBLICS("Subventions et concours publics"),
    AUTRES_PRODUITS("Autres produits")
}
