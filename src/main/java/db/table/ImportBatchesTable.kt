/*
 * Maps import_batches: one row per import, with its type, file name, import date stored as a long,
 * and row count.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ImportBatchesTable : Table("import_batches") {
    val id = integer("id").autoIncrement()
    val importType = varchar("import_type", 30)
    val fileName = varchar("file_name", 300)
    val importDate = long("import_date")
    val rowCount = integer("row_count")

    override val primaryKey = PrimaryKey(id)
}
