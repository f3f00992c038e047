/*
 * Declares suspend operations for global expenses: reading them with or without their allocations,
 * writing an expense together with allocation pairs, single, batch, range and full deletion, and
 * managing payments recorded against an expense. insert returns an Int and takes paidNow, which
 * defaults to true.
 */
package repository

import model.ExpenseAllocation
import model.GlobalExpense
import model.GlobalExpensePayment

interface GlobalExpenseRepository {
    suspend fun getAll(): List<GlobalExpense>
    suspend fun getAllWithAllocations(): List<Pair<GlobalExpense, List<ExpenseAllocation>>>
    suspend fun insert(expense: GlobalExpense, allocations: List<Pair<Int, Double>>, paidNow: Boolean = true): Int
    suspend fun update(expense: GlobalExpense, allocations: List<Pair<Int, Double>>)
    suspend fun delete(id: Int)
    suspend fun deleteByBatch(batchId: Int)
    suspend fun deleteAll()
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
    suspend fun getByYear(year: Int): List<GlobalExpense>

    // ── Paiements ─────────────────────────────────────────────────────────
    suspend fun getPayments(expenseId: Int): List<GlobalExpensePayment>
    suspend fun getAllPayments(): List<GlobalExpensePayment>
    suspend fun addPayment(payment: GlobalExpensePayment): Int
    suspend fun deletePayment(id: Int)

    suspend fun migrateToEngagementIfNeeded(id: Int): Boolean
}
