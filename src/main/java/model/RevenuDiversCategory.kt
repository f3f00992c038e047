/*
 * Lists the categories of miscellaneous income, each with a French display label in label.
 */
package model

enum class RevenuDiversCategory(val label: String) {
    LOCATION("Location de logement"),
    AIDE_EMPLOI("Aide au retour à l'emploi"),
    AIDE_GOUVERNEMENTALE("Aides gouvernementales"),
    AIDE_AUTRE("Aide de l'étranger"),
    REVENUS_BANCAIRES("Revenus bancaires / Intérêts"),
    AUTRE("Autre")
}
