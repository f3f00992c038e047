/*
 * Holds one sale of goods; the total is stored as given, not computed from quantity and unit
 * price.
 */
package model

data class GoodsSale(
    val id: Int = 0,
    val itemName: String,
    val quantity: Int = 1,
    val unitPrice: Double,
    val totalAmount: Double,
    val buyerName: String? = null,
    val date: Long,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val bankDepositDate: Long? = null,
    val importBatchId: Int? = null,
    val notes: String? = null,
    val createdAt: Long = 0
) {
    /**
     * A sale counts as deposited once any bank deposit date is set, whatever its payment method.
     */
    val isDeposited: Boolean get() = bankDepositDate != null
}
