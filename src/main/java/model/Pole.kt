/*
 * Models a pole with an id, a name and an optional description.
 */
package model

/** Pôle (Enseignement, Mosquée, Événements, Travaux…) */
data class Pole(
    val id: Int = 0,
    val name: String,
    val description: String? = null
) {
    companion object {
        /**
         * Plain name strings rather than Pole instances, eight entries.
         */
        val defaults = listOf(
            "Enseignement", "Mosquée", "Événements", "Travaux",
            "Jeunesse", "Administratif", "Aide sociale", "Partenariat"
        )
    }
}
