/*
 * Maps the accounts table with Exposed, holding each account's login name, password hash and salt,
 * role, and a credentials-change flag.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object AccountsTable : Table("accounts") {
    val id = integer("id").autoIncrement()
    /**
     * Because of this unique index, inserting a second account with the same username fails.
     */
    val username = varchar("username", 64).uniqueIndex()
    val passwordHash = varchar("password_hash", 256)
    val passwordSalt = binary("password_salt", 16)
    val role = varchar("role", 16)
    /**
     * Rows inserted without this value get false.
     */
    val mustChangeCredentials = bool("must_change_credentials").default(false)
    override val primaryKey = PrimaryKey(id)
}
