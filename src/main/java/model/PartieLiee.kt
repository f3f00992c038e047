package model

/** Partie liée, par année */
data class PartieLiee(
    val id: Int = 0,
    val year: Int,
    val tiers: String,
    val nature: String,
    val montant: Double,
    val notes: String? = null,
    val createdAt: Long = 0
)
