/*
 * Holds one payment toward an expense, drawn from a virtual account, with optional notes.
 */
package model

data class GlobalExpensePayment(
    val id: Int = 0,
    val expenseId: Int,
    val virtualAccountId: Int,
    val amount: Double,
    val date: Long,
    val notes: String? = null,
    val createdAt: Long = 0
)
