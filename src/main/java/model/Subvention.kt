package model

// ── Subventions ──────────────────────────────────────────────

data class Subvention(
    val id: Int = 0,
    val financeur: String,
    val montantTotal: Double,
    val dateDebut: Long,
    val dateFin: Long? = null,
    /** Subvention d'origine étrangère. */
    val isForeignOrigin: Boolean = false,
    val notes: String? = null,
    val createdAt: Long = 0L,
)
