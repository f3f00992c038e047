/*
 * Lists the kinds of virtual account, each paired with a French display label.
 */
package model

// Types de compte virtuel, avec leur libellé d'affichage.
enum class VirtualAccountType(val label: String) {
    /**
     * Declaration order sets each constant's ordinal and the order returned by values().
     */
    DONATION         ("Don"),
    COTISATION       ("Cotisation"),
    SERVICE          ("Prestation"),
    GOODS            ("Matériel vendu"),
    PROJECT          ("Projet"),
    LOAN             ("Prêt"),
    INTEREST         ("Intérêts"),
    COLLECTION       ("Collecte"),
    REVENUS_DIVERS   ("Revenus divers"),
    PLEDGE           ("Promesse honorée"),
    CASH             ("Caisses"),
    OPENING_BALANCE  ("Solde d'ouverture")
}
