package model

/** Business category of a cotisation. */
enum class CotisationType(val label: String) {
    /**
     * label holds French display text; REGULAR is the Cotisation default category.
     */
    REGULAR("Adhérent ordinaire"),
    STUDENT("Étudiant"),
    HONORARY("Membre d'honneur")
}
