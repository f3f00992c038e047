/*
 * Lists the three loan states, each with a French display label.
 */
package model

enum class LoanStatus(val label: String) {
    ACTIVE("Actif"),
    REPAID("Remboursé"),
    OVERDUE("En retard")
}
