package model

/** Un versement (tranche) reçu pour une subvention. */
data class SubventionTranche(
    val id: Int = 0,
    val subventionId: Int,
    val date: Long,
    val montant: Double,
    val virtualAccountId: Int,
    val notes: String? = null,
    val createdAt: Long = 0L,
)
