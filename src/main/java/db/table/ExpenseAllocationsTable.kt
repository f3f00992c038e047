/*
 * Maps how one global expense is split across virtual accounts, with both a percentage and an
 * amount kept on each row.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ExpenseAllocationsTable : Table("expense_allocations") {
    val id               = integer("id").autoIncrement()
    val expenseId        = integer("expense_id").references(GlobalExpensesTable.id)
    /**
     * Unlike expenseId, this has no foreign key, so the database does not check it.
     */
    val virtualAccountId = integer("virtual_account_id")
    val percent          = double("percent")
    /**
     * Stored as given, so the schema does not keep it consistent with percent.
     */
    val amount           = double("amount")
    override val primaryKey = PrimaryKey(id)
}
