/*
 * Exposed table mapping for projects, each optionally attached to a pole and active by default.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ProjectsTable : Table("projects") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 200)
    val description = text("description").nullable()
    /**
     * Nullable foreign key, so a project need not belong to any pole.
     */
    val poleId = integer("pole_id").references(PolesTable.id).nullable()
    val isActive = bool("is_active").default(true)
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
