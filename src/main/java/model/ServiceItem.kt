/*
 * Holds one billed service with its client, amount, date, payment method and category, optionally
 * linked to an import batch.
 */
package model

data class ServiceItem(
    val id: Int = 0,
    val clientName: String,
    val clientFirstName: String = "",
    val description: String,
    val amount: Double,
    val serviceDate: Long,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val category: ServiceCategory = ServiceCategory.OTHER,
    val bankDepositDate: Long? = null,
    val importBatchId: Int? = null,
    val notes: String? = null,
    val createdAt: Long = 0
) {
    /**
     * True as soon as bankDepositDate is set.
     */
    val isDeposited: Boolean get() = bankDepositDate != null
}
