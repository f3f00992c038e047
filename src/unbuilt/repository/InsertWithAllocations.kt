/*
 * Creates a global expense together with its split across virtual accounts, and can pay it at
 * once. The expense row goes in first so that its generated id can key every allocation and
 * payment row. Each account's share is computed the same way for its allocation and for its
 * payment. The id of each payment then becomes the refId of a matching virtual-account debit.
 */
package repository

import accounting.PcgMapping
import db.table.ExpenseAllocationsTable
import db.table.GlobalExpensePaymentsTable
import db.table.GlobalExpensesTable
import model.GlobalExpense
import org.jetbrains.exposed.sql.insert

internal suspend fun GlobalExpenseRepositoryImpl.insertWithAllocations(
    allocations: List<Pair<Int, Double>>,
    expense: GlobalExpense,
    paidNow: Boolean,
    totalPercent: Double
): Int {
    val newId = GlobalExpensesTable.insert {
        it[label] = expense.label
        it[supplier] = expense.supplier
        it[amount] = expense.amount
        it[date] = expense.date
        it[category] = expense.category.name
        it[destinationOverride] = expense.destinationOverride?.name
        it[dateReceptionReelle] = expense.dateReceptionReelle
        it[periodeCouverteDebutMois] = expense.periodeCouverteDebutMois
        it[periodeCouverteDureeMois] = expense.periodeCouverteDureeMois
        it[importBatchId] = expense.importBatchId
        it[notes] = expense.notes
        // The creation time is taken from the clock at insert time, not from expense.
        it[createdAt] = System.currentTimeMillis()
    }[GlobalExpensesTable.id]

    allocations.forEach { (accountId, percent) ->
        ExpenseAllocationsTable.insert {
            it[expenseId] = newId
            it[virtualAccountId] = accountId
            it[ExpenseAllocationsTable.percent] = percent
            // Shares are scaled by totalPercent, so the percents need not add up to 100: an amount
            // of 300 split 50 and 25 with totalPercent 75 gives 200 and 100.
            it[amount] = expense.amount * percent / totalPercent
        }
    }

    postEngagementEntry(expense, newId)

    // When paidNow is false, only the expense, its allocations and the engagement entry are
    // written; no payment or debit is created.
    if (paidNow) {
        allocations.forEach { (accountId, percent) ->
            val allocAmount = expense.amount * percent / totalPercent
            val paymentId = GlobalExpensePaymentsTable.insert {
                it[expenseId] = newId
                it[virtualAccountId] = accountId
                it[amount] = allocAmount
                it[date] = expense.date
                it[notes] = null
                it[createdAt] = System.currentTimeMillis()
            }[GlobalExpensePaymentsTable.id]

            // The debit points back to the payment row inserted just above. The label adds " —
            // supplier" only when a supplier is set.
            vaRepo.debit(
                accountId = accountId,
                amount = allocAmount,
                operationType = "GLOBAL_EXPENSE_PAYMENT",
                refId = paymentId,
                label = "${expense.label}" + (expense.supplier?.let { " — $it" } ?: ""),
                operationDate = expense.date,
                pcgNumber = PcgMapping.FOURNISSEURS.number,
                pcgLabel = PcgMapping.FOURNISSEURS.label
            )
        }
    }
    return newId
}
