/*
 * Declares an Exposed table of amounts that link a cash register to a virtual account.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object CashBudgetAllocationsTable : Table("cash_budget_allocations") {
    val id               = integer("id").autoIncrement()
    val registerId       = integer("register_id").references(CashRegistersTable.id)
    /**
     * Unlike registerId, this column has no foreign key.
     */
    val virtualAccountId = integer("virtual_account_id")
    val amount           = double("amount")
    override val primaryKey = PrimaryKey(id)
}
