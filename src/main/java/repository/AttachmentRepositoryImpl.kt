/*
 * Keeps justificatif files for records of any kind. A picked file is copied under the attachments
 * base directory, into a subfolder named after its source type, and renamed to a random UUID that
 * keeps the original extension. A metadata row in AttachmentsTable links the copy to the pair
 * (sourceType, sourceId). resolveAbsolutePath rebuilds the same base/sourceType/storedFileName
 * path, and the delete and open operations rely on it. Deletes remove the file first and then the
 * row, and listing queries return rows in createdAt order.
 */
package repository

import db.table.AttachmentsTable
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.Attachment
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import util.AttachmentPaths

/**
 * Lowercase extensions accepted both by the picker's filename filter and by the second check on
 * the chosen file.
 */
private val ALLOWED_JUSTIFICATIF_EXTENSIONS = setOf("pdf", "jpg", "jpeg", "png", "tif", "tiff")

class AttachmentRepositoryImpl : AttachmentRepository {

    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    private fun justificatifsBaseDir() = AttachmentPaths.baseDir()

    override suspend fun getForSource(sourceType: String, sourceId: Int): List<Attachment> =
        dbQuery {
            AttachmentsTable.selectAll()
                .where {
                    (AttachmentsTable.sourceType eq sourceType) and
                    (AttachmentsTable.sourceId eq sourceId)
                }
                .orderBy(AttachmentsTable.createdAt)
                .map { it.toAttachment() }
        }

    override suspend fun getAll(): List<Attachment> = dbQuery {
        AttachmentsTable.selectAll().orderBy(AttachmentsTable.createdAt).map { it.toAttachment() }
    }

    override suspend fun getForSourceType(sourceType: String): List<Attachment> = dbQuery {
        AttachmentsTable.selectAll()
            .where { AttachmentsTable.sourceType eq sourceType }
            .orderBy(AttachmentsTable.createdAt)
            .map { it.toAttachment() }
    }

    // The file is copied before the row is inserted, and the row records the size of the copy. For
    // example, picking "facture.PDF" stores "<uuid>.PDF" under the sourceType folder, while
    // originalFileName keeps "facture.PDF".
    override suspend fun insert(sourceType: String, sourceId: Int, pickedFilePath: String): Attachment = withContext(Dispatchers.IO) {
        val ext = File(pickedFilePath).extension
        val original = File(pickedFilePath)
        val storedFileName = if (ext.isNotBlank()) {
            UUID.randomUUID().toString() + "." + ext
        } else UUID.randomUUID().toString()
        // mkdirs creates the sourceType subfolder on first use; overwrite = true lets the copy
        // replace a file of the same name.
        val destDir = File(justificatifsBaseDir(), sourceType).also { it.mkdirs() }
        val destFile = File(destDir, storedFileName)
        val fileSize = original.copyTo(destFile, overwrite = true).length()
        // probeContentType may throw or return null; either case falls back to the extension
        // table, which lowercases the extension first.
        val mime = runCatching { Files.probeContentType(destFile.toPath()) }.getOrNull() ?: guessMimeType(ext)
        dbQuery {
            val id = AttachmentsTable.insert {
                it[AttachmentsTable.sourceType] = sourceType
                it[AttachmentsTable.sourceId] = sourceId
                it[AttachmentsTable.originalFileName] = original.name
                it[AttachmentsTable.storedFileName] = storedFileName
                it[AttachmentsTable.fileSize] = fileSize
                it[AttachmentsTable.mimeType] = mime
                it[AttachmentsTable.createdAt] = System.currentTimeMillis()
            }.get(AttachmentsTable.id)
            Attachment(
                id = id,
                sourceType = sourceType,
                sourceId = sourceId,
                originalFileName = original.name,
                storedFileName = storedFileName,
                fileSize = fileSize,
                mimeType = mime
            )
        }
    }

    override suspend fun delete(id: Int) {
        // An unknown id returns early and touches neither the disk nor the table.
        val att = dbQuery {
            AttachmentsTable.selectAll()
                .where { AttachmentsTable.id eq id }
                .singleOrNull()?.toAttachment()
        } ?: return
        // Any exception from removing the file is swallowed, so the row is deleted even when the
        // file is already gone.
        runCatching { File(resolveAbsolutePath(att)).delete() }
        dbQuery { AttachmentsTable.deleteWhere { AttachmentsTable.id eq id } }
    }

    override suspend fun deleteForSource(sourceType: String, sourceId: Int) {
        val atts = getForSource(sourceType, sourceId)
        // Files are removed for the listed rows before one delete clears every row of the pair.
        atts.forEach { runCatching { File(resolveAbsolutePath(it)).delete() } }
        dbQuery {
            AttachmentsTable.deleteWhere {
                (AttachmentsTable.sourceType eq sourceType) and
                (AttachmentsTable.sourceId eq sourceId)
            }
        }
    }

    override fun resolveAbsolutePath(attachment: Attachment): String =
        File(File(justificatifsBaseDir(), attachment.sourceType), attachment.storedFileName).absolutePath

    override suspend fun pickJustificatifFile(): String? =
        withContext(Dispatchers.Main) {
            // With a null owner the AWT dialog has no parent; setting isVisible to true blocks
            // until the user closes this LOAD dialog.
            val dialog = FileDialog(null as Frame?, "Sélectionner un justificatif", FileDialog.LOAD)
            dialog.file = "*.pdf;*.jpg;*.jpeg;*.png;*.tif;*.tiff"
            dialog.filenameFilter = FilenameFilter { _, name ->
                name.substringAfterLast('.', "").lowercase() in ALLOWED_JUSTIFICATIF_EXTENSIONS
            }
            dialog.isVisible = true
            // A null directory or file means the dialog was closed without a choice.
            val dir = dialog.directory ?: return@withContext null
            val file = dialog.file ?: return@withContext null
            // The filter is not honoured on every platform, so the chosen file is checked again
            if (file.substringAfterLast('.', "").lowercase() !in ALLOWED_JUSTIFICATIF_EXTENSIONS)
                return@withContext null
            // Only reached when the extension passes. "scan.JPG" lowercases to "jpg" and is kept,
            // while "notes.txt" or a name without a dot (empty extension) returned null above.
            File(dir, file).absolutePath
        }

    override suspend fun openAttachment(attachment: Attachment) = withContext(Dispatchers.IO) {
        // Errors from opening, such as no desktop support or a missing file, are swallowed; the
        // trailing Unit makes the function return Unit rather than the Result.
        runCatching { Desktop.getDesktop().open(File(resolveAbsolutePath(attachment))) }
        Unit
    }

    // Fallback used only when probing gives no type; unknown extensions become
    // application/octet-stream.
    private fun guessMimeType(ext: String): String = when (ext.lowercase()) {
        "pdf"        -> "application/pdf"
        "jpg", "jpeg" -> "image/jpeg"
        "png"        -> "image/png"
        "tif", "tiff" -> "image/tiff"
        else         -> "application/octet-stream"
    }

    private fun ResultRow.toAttachment() = Attachment(
        id               = this[AttachmentsTable.id],
        sourceType       = this[AttachmentsTable.sourceType],
        sourceId         = this[AttachmentsTable.sourceId],
        originalFileName = this[AttachmentsTable.originalFileName],
        storedFileName   = this[AttachmentsTable.storedFileName],
        fileSize         = this[AttachmentsTable.fileSize],
        mimeType         = this[AttachmentsTable.mimeType],
        createdAt        = this[AttachmentsTable.createdAt]
    )
}
