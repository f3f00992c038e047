/*
 * Maps the account_permissions table with Exposed, storing one read flag and one write flag per
 * account and category.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object AccountPermissionsTable : Table("account_permissions") {
    val accountId = integer("account_id").references(AccountsTable.id)
    val category = varchar("category", 32)
    val canRead = bool("can_read")
    val canWrite = bool("can_write")
    /**
     * This composite key allows at most one permission row for each account and category pair.
     */
    override val primaryKey = PrimaryKey(accountId, category)
}
