/*
 * Lists the kinds of records that can be exported; each constant carries its own fixed French name
 * in sheetName.
 */
package model

enum class ExportType(val sheetName: String) {
    DONATIONS("Dons"),
    COLLECTIONS("Collectes"),
    COTISATIONS("Cotisations"),
    SERVICES("Prestations"),
    GOODS("Matériel"),
    LOANS("Prêts"),
    PLEDGES("Promesses"),
    EXPENSES("Dépenses"),
    REVENUS_DIVERS("Revenus divers"),
    DONORS("Donateurs")
}
