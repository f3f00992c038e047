package model

/** Share (percent and amount) of an immobilisation allocated to a virtual account. */
data class ImmobilisationAllocation(
    val id: Int = 0,
    val immobilisationId: Int,
    val virtualAccountId: Int,
    val virtualAccountName: String = "",
    val percent: Double,
    val amount: Double
)
