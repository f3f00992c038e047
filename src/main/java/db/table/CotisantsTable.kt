/*
 * Declares the cotisants table, with an auto-numbered id, first and last names that default to
 * empty, and a creation time.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object CotisantsTable : Table("cotisants") {
    val id = integer("id").autoIncrement()
    val firstName = varchar("first_name", 100).default("")
    val lastName = varchar("last_name", 100).default("")
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
