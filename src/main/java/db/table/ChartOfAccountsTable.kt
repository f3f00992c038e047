/*
 * Declares the Exposed chart of accounts, whose unique index makes the database reject two rows
 * sharing one number.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ChartOfAccountsTable : Table("chart_of_accounts") {
    val id        = integer("id").autoIncrement()
    val number    = varchar("number", 10).uniqueIndex()
    val label     = varchar("label", 200)
    val classe    = integer("classe")
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
