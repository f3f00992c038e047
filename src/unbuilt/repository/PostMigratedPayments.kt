/*
 * Writes one payment for each existing allocation of an expense and debits that allocation's
 * virtual account by the same amount. It uses the stored allocation amount rather than recomputing
 * a share from percents. Each payment is dated with the expense date, and its new id becomes the
 * debit's refId.
 */
package repository

import accounting.PcgMapping
import db.table.GlobalExpensePaymentsTable
import model.ExpenseAllocation
import model.GlobalExpense
import org.jetbrains.exposed.sql.insert

internal suspend fun GlobalExpenseRepositoryImpl.postMigratedPayments(
    allocations: List<ExpenseAllocation>,
    expense: GlobalExpense,
    id: Int
) {
    allocations.forEach { alloc ->
        val paymentId = GlobalExpensePaymentsTable.insert {
            it[expenseId] = id
            it[virtualAccountId] = alloc.virtualAccountId
            it[amount] = alloc.amount
            it[date] = expense.date
            it[notes] = null
            it[createdAt] = System.currentTimeMillis()
        }[GlobalExpensePaymentsTable.id]
        // Uses the same operation type, accounting mapping and supplier-suffixed label as the
        // paid-now path in insertWithAllocations.
        vaRepo.debit(
            accountId = alloc.virtualAccountId,
            amount = alloc.amount,
            operationType = "GLOBAL_EXPENSE_PAYMENT",
            refId = paymentId,
            label = "${expense.label}" + (expense.supplier?.let { " — $it" } ?: ""),
            operationDate = expense.date,
            pcgNumber = PcgMapping.FOURNISSEURS.number,
            pcgLabel = PcgMapping.FOURNISSEURS.label
        )
    }
}
