/*
 * Exposed table of signature and stamp images, each with a label, type, stored file name and MIME
 * type.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object SignatureStampsTable : Table("signature_stamps") {
    val id = integer("id").autoIncrement()
    val label = varchar("label", 200)
    val type = varchar("type", 20)
    val storedFileName = varchar("stored_file_name", 200)
    val mimeType = varchar("mime_type", 100)
    /**
     * A new row is not the default unless this is set explicitly.
     */
    val isDefault = bool("is_default").default(false)
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
