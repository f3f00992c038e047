/*
 * Lists the two loan directions, each with a French display label.
 */
package model

enum class LoanDirection(val label: String) {
    OUTGOING("Prêt sortant (on prête)"),
    INCOMING("Prêt entrant (on emprunte)")
}
