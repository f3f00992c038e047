/*
 * Exposed table of loan repayments, each row tied to a loan through an indexed reference and
 * optionally to a virtual account and an indexed import batch.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object LoanRepaymentsTable : Table("loan_repayments") {
    val id = integer("id").autoIncrement()
    val loanId = integer("loan_id").references(LoansTable.id).index()
    val amount = double("amount")
    val date = long("date")
    val notes = text("notes").nullable()
    val virtualAccountId = integer("virtual_account_id").nullable()
    val importBatchId = integer("import_batch_id").nullable().index()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
