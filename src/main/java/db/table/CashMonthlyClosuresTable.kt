/*
 * Declares an Exposed table of closing balances per cash register and month, and no unique
 * constraint stops two rows for the same register and month.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object CashMonthlyClosuresTable : Table("cash_monthly_closures") {
    val id                = integer("id").autoIncrement()
    val registerId        = integer("register_id").references(CashRegistersTable.id)
    val month             = varchar("month", 7)
    val closingBalance    = double("closing_balance")
    val generatedPdfPath  = varchar("generated_pdf_path", 500).nullable()
    val createdAt         = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
