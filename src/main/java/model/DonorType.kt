/*
 * Donor categories, each paired with a French display label.
 */
package model

enum class DonorType(val label: String) {
    REGULAR("Régulier"),
    OCCASIONAL("Occasionnel"),
    NEW("Nouveau"),
    ANONYMOUS("Anonyme")
}
