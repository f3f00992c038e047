/*
 * Exposed table splitting a loan across virtual accounts, with a percent and an amount per row.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object LoanAllocationsTable : Table("loan_allocations") {
    val id = integer("id").autoIncrement()
    val loanId = integer("loan_id").references(LoansTable.id)
    val virtualAccountId = integer("virtual_account_id")
    val percent = double("percent")
    val amount = double("amount")
    override val primaryKey = PrimaryKey(id)
}
