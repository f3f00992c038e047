/*
 * Maps the attachments table with Exposed, recording a stored file's original name, stored name,
 * size and MIME type against a source type and ID pair.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object AttachmentsTable : Table("attachments") {
    val id = integer("id").autoIncrement()
    val sourceType = varchar("source_type", 30)
    val sourceId = integer("source_id")
    val originalFileName = varchar("original_file_name", 300)
    val storedFileName = varchar("stored_file_name", 100)
    val fileSize = long("file_size")
    val mimeType = varchar("mime_type", 100)
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)

    init {
        // Adds a non-unique composite index, so one source type and ID pair can have many
        // attachment rows.
        index(false, sourceType, sourceId)
    }
}
