package model

/**
 * Names are stored on the row itself, so a cotisation keeps them even without a member. memberName
 * trims the join: firstName "" and lastName "B" give "B", not " B".
 */
data class Cotisation(
    val id: Int = 0,
    /** Linked member, or null when the cotisation has no member record. */
    val memberId: Int? = null,

    // --- Member snapshot ---
    val firstName: String,
    val lastName: String,

    // --- Transaction data ---
    val amount: Double,
    /** Period the cotisation counts for. */
    val period: String,
    /** Business category of the cotisation. */
    val category: CotisationType = CotisationType.REGULAR,
    /** Payment vector. */
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    /** Payment date. */
    val date: Long,

    // --- Pipeline ---
    /** Bank deposit date. Null = not yet deposited. */
    val bankDepositDate: Long? = null,
    /** Set when the row comes from an import batch. */
    val importBatchId: Int? = null,
    val notes: String? = null,
    val createdAt: Long = 0L
) {
    /** First and last name joined and trimmed. */
    val memberName: String get() = "$firstName $lastName".trim()

    /** Already deposited at the bank. */
    val isDeposited: Boolean get() = bankDepositDate != null
}
