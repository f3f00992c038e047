/*
 * Maps the invoices table: one row per invoice, with date, amount, label, optional supplier and
 * creation time.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object InvoicesTable : Table("invoices") {
    val id = integer("id").autoIncrement()
    val date = long("date")
    val amount = double("amount")
    val label = varchar("label", 300)
    val supplier = varchar("supplier", 200).nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
