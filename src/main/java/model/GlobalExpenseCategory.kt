/*
 * Enumerates the categories that a GlobalExpense can be filed under, each paired with a fixed
 * French label.
 */
package model

enum class GlobalExpenseCategory(val label: String) {
    ADMINISTRATIVE("Administratif"),
    MAINTENANCE("Entretien / Maintenance"),
    UTILITIES("Charges / Fluides"),
    EDUCATION("Éducation / Formation"),
    EVENTS("Événements / Activités"),
    SUPPLIERS("Fournisseurs"),
    OTHER("Autre")
}
