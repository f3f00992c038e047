/*
 * Maps the bank_accounts table with Exposed, holding each account's name, PCG number, default
 * flag, opening balance and data from the last statement import.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object BankAccountsTable : Table("bank_accounts") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 200)
    /**
     * Because of this unique index, two bank accounts cannot share a PCG number.
     */
    val pcgNumber = varchar("pcg_number", 20).uniqueIndex()
    val isDefault = bool("is_default").default(false)
    val notes = text("notes").nullable()
    val openingBalance = double("opening_balance").default(0.0)
    val openingBalanceDate = long("opening_balance_date").nullable()
    /**
     * Holds at most seven characters; like the two fields below it, it stays null until a value is
     * written.
     */
    val lastStatementImportMonth = varchar("last_statement_import_month", 7).nullable()
    val lastStatementEndingBalance = double("last_statement_ending_balance").nullable()
    val lastStatementCutoffDate = long("last_statement_cutoff_date").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
