/*
 * Holds one immutable share of a loan assigned to a virtual account, as a percent and an amount.
 */
package model

data class LoanAllocation(
    val id: Int = 0,
    val loanId: Int,
    val virtualAccountId: Int,
    val virtualAccountName: String = "",
    val percent: Double,
    val amount: Double
)
