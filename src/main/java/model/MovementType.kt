package model

/** Sens d'un mouvement */
enum class MovementType(val label: String) {
    /**
     * Only two directions exist; the label is the French display text.
     */
    INCOME("Recette"),
    EXPENSE("Dépense")
}
