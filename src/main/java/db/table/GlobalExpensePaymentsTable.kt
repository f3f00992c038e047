/*
 * Maps payments made against a global expense. Each payment is drawn from one virtual account and
 * has its own amount, date and optional notes.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object GlobalExpensePaymentsTable : Table("global_expense_payments") {
    val id               = integer("id").autoIncrement()
    /**
     * The foreign key means every payment must point to an existing expense row.
     */
    val expenseId        = integer("expense_id").references(GlobalExpensesTable.id)
    /**
     * No foreign key here, so the database does not validate the account id.
     */
    val virtualAccountId = integer("virtual_account_id")
    val amount           = double("amount")
    /**
     * Separate from createdAt, so a payment can be recorded after the day it was made.
     */
    val date             = long("date")
    val notes            = text("notes").nullable()
    val createdAt        = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
