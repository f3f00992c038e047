/*
 * Declares the Exposed table of cash registers, where each may reference a row of PolesTable and
 * the balance and budget doubles default to zero.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object CashRegistersTable : Table("cash_registers") {
    val id                    = integer("id").autoIncrement()
    val poleName              = varchar("pole_name", 100)
    val poleId                = integer("pole_id").references(PolesTable.id).nullable()
    val initialBalance        = double("initial_balance").default(0.0)
    val isClosed              = bool("is_closed").default(false)
    /**
     * Both month columns hold at most seven characters and are null when no value is given.
     */
    val closedMonth           = varchar("closed_month", 7).nullable()
    val lastClosedMonth       = varchar("last_closed_month", 7).nullable()
    val allocatedBudget       = double("allocated_budget").default(0.0)
    val budgetSourceAccountId = integer("budget_source_account_id").nullable()
    val createdAt             = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
