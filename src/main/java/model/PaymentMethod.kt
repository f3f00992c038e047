/*
 * Enumerates payment methods, each with a display label and emoji icon.
 */
package model

/** Modes de paiement disponibles */
enum class PaymentMethod(val label: String, val icon: String) {
    CASH("Espèces", "💵"),
    CHECK("Chèque", "📝"),
    CARD("CB/TPE", "💳"),
    TRANSFER("Virement", "🏦")
}
