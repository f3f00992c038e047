/*
 * Holds one immutable repayment against a loan id, with an amount, a Long date and optional notes,
 * account and batch ids.
 */
package model

data class LoanRepayment(
    val id: Int = 0,
    val loanId: Int,
    val amount: Double,
    val date: Long,
    val notes: String? = null,
    val virtualAccountId: Int? = null,
    val importBatchId: Int? = null,
    val createdAt: Long = 0L
)
