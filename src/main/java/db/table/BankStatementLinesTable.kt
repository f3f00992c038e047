/*
 * Declares the Exposed table of bank statement lines, each tied by foreign key to one row of
 * BankAccountsTable.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object BankStatementLinesTable : Table("bank_statement_lines") {
    val id              = integer("id").autoIncrement()
    val bankAccountId   = integer("bank_account_id").references(BankAccountsTable.id)
    val date            = long("date")
    val amount          = double("amount")
    val label           = varchar("label", 500)
    val externalId      = varchar("external_id", 200).nullable()
    val sourceType      = varchar("source_type", 30).nullable()
    val sourceId        = integer("source_id").nullable()
    val importBatchId   = integer("import_batch_id").nullable()
    val createdAt       = long("created_at")
    override val primaryKey = PrimaryKey(id)
    /**
     * Non-unique indexes speed lookups by the source type and id pair together and by import
     * batch, while duplicates stay allowed.
     */
    init { index(false, sourceType, sourceId); index(false, importBatchId) }
}
