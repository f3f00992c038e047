/*
 * Pairs an account's id and name with an amount, all required.
 */
package model

data class CashBudgetSource(
    val accountId: Int,
    val accountName: String,
    val amount: Double
)
