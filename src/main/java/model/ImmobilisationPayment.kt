package model

/** A payment made from a virtual account towards an immobilisation. */
data class ImmobilisationPayment(
    val id: Int = 0,
    val immobilisationId: Int,
    val virtualAccountId: Int,
    val amount: Double,
    val date: Long,
    val notes: String? = null,
    val createdAt: Long = 0
)
