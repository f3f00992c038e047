/*
 * Immutable record of a cash register's pole, its balances, its monthly closure state and its
 * allocated budget; only poleName has no default value.
 */
package model

data class CashRegister(
    val id: Int = 0,
    val poleName: String,
    val poleId: Int? = null,
    val initialBalance: Double = 0.0,
    val currentBalance: Double = 0.0,
    val isClosed: Boolean = false,
    val closedMonth: String? = null,
    val lastClosedMonth: String? = null,
    val allocatedBudget: Double = 0.0,
    val budgetSourceAccountId: Int? = null,
    val createdAt: Long = 0L
)
