/*
 * Exposed table of poles, each with an auto-incremented id, a name and an optional description.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object PolesTable : Table("poles") {
    val id          = integer("id").autoIncrement()
    val name        = varchar("name", 100)
    val description = text("description").nullable()
    override val primaryKey = PrimaryKey(id)
}
