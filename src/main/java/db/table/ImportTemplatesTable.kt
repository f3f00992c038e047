/*
 * Maps import_templates: named mappings saved per import type, with mappings held as unbounded
 * text.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ImportTemplatesTable : Table("import_templates") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 100)
    val importType = varchar("import_type", 30)
    val mappings = text("mappings")
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
