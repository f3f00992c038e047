/*
 * Lists the supported import kinds, each with a short French label and a longer description.
 */
package model

/**
 * Constants keep their declaration order, so entries and ordinal values follow this list; each
 * ImportTemplate stores one of them.
 */
enum class ImportType(val label: String, val description: String) {
    DONATIONS("Dons", "Dons ponctuels de donateurs"),
    COTISATIONS("Cotisations", "Cotisations annuelles de membres"),
    DONORS("Donateurs", "Fiche des donateurs / membres"),
    EXPENSES("Dépenses", "Dépenses et charges"),
    COLLECTIONS("Collectes", "Collectes lors d'événements"),
    SERVICES("Prestations", "Prestations de services rendus"),
    GOODS("Ventes", "Ventes de matériel"),
    LOANS("Prêts", "Prêts Qard Hassan"),
    PLEDGES("Promesses", "Promesses de dons"),
    REVENUS_DIVERS("Rev. Divers", "Revenus divers")
}
