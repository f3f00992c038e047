/*
 * Stores signature and stamp images by copying each picked file into the directory given by
 * SignatureStampPaths under a random UUID name, with a SignatureStampsTable row holding its label,
 * type, stored name, MIME type and default flag. Table access goes through dbQuery, while file
 * copying, deleting and reading happen outside those transactions. The expected flow is
 * pickImageFile for a path, then insert to copy and record it, then getAll, getDefault or
 * resolveBytes to read it back. The first stamp inserted for a type becomes its default, and
 * setDefault moves that flag within the type.
 */
package repository

import db.table.SignatureStampsTable
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.SignatureStamp
import model.SignatureStampType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update
import util.SignatureStampPaths

class SignatureStampRepositoryImpl : SignatureStampRepository {

    /**
     * Runs the block in a suspended transaction on the IO dispatcher, so several statements in one
     * block, as in insert and setDefault, share a single transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    private fun baseDir(): File = SignatureStampPaths.baseDir()

    override suspend fun getAll(): List<SignatureStamp> = dbQuery {
        SignatureStampsTable.selectAll()
            .orderBy(SignatureStampsTable.label)
            .map(::toSignatureStamp)
    }

    override suspend fun getById(id: Int): SignatureStamp? = dbQuery {
        SignatureStampsTable.selectAll()
            .where { SignatureStampsTable.id eq id }
            .singleOrNull()
            ?.let(::toSignatureStamp)
    }

    /**
     * Kotlin's singleOrNull gives null for zero rows and also for more than one, so two default
     * rows of a type would read as no default; setDefault clears the whole type first to keep at
     * most one.
     */
    override suspend fun getDefault(type: SignatureStampType): SignatureStamp? = dbQuery {
        SignatureStampsTable.selectAll()
            .where {
                (SignatureStampsTable.type eq type.name) and
                        (SignatureStampsTable.isDefault eq true)
            }
            .singleOrNull()
            ?.let(::toSignatureStamp)
    }

    override suspend fun insert(
        label: String,
        type: SignatureStampType,
        pickedFilePath: String
    ): SignatureStamp = withContext(Dispatchers.IO) {
        val sourceFile = File(pickedFilePath)
        // The extension keeps its case: "sig.PNG" is stored as "<uuid>.PNG", and a file with no
        // extension is stored under the bare UUID.
        val ext = sourceFile.extension.ifBlank { "" }
        val storedName = if (ext.isNotBlank()) {
            "${UUID.randomUUID()}.$ext"
        } else {
            UUID.randomUUID().toString()
        }
        // mkdirs creates the base directory on first use; the random name makes a clash unlikely,
        // but overwrite replaces any file that has it.
        val dest = File(baseDir(), storedName).also { it.parentFile?.mkdirs() }
        sourceFile.copyTo(dest, overwrite = true)

        // probeContentType can return null or throw; both fall back to guessMimeType, so "JPG" is
        // lowercased and gives image/jpeg.
        val mime = runCatching { Files.probeContentType(dest.toPath()) }
            .getOrNull() ?: guessMimeType(ext)

        dbQuery {
            // Premier de son type → automatiquement par defaut.
            val existingForType = SignatureStampsTable.selectAll()
                .where { SignatureStampsTable.type eq type.name }
                .count()
            // The count runs in the same transaction as the insert, so the first row of a type is
            // flagged default.
            val makeDefault = existingForType == 0L

            val newId = SignatureStampsTable.insert {
                it[this.label] = label
                it[this.type] = type.name
                it[this.storedFileName] = storedName
                it[this.mimeType] = mime
                it[this.isDefault] = makeDefault
                it[this.createdAt] = System.currentTimeMillis()
            } get SignatureStampsTable.id

            SignatureStamp(
                id = newId,
                label = label,
                type = type,
                storedFileName = storedName,
                mimeType = mime,
                isDefault = makeDefault
            )
        }
    }

    /**
     * An unknown id returns without touching anything; the file is deleted before the row, and a
     * failed file delete does not stop the row delete.
     */
    override suspend fun delete(id: Int) {
        val stamp = getById(id) ?: return
        runCatching { File(baseDir(), stamp.storedFileName).delete() }
        dbQuery { SignatureStampsTable.deleteWhere { SignatureStampsTable.id eq id } }
    }

    override suspend fun setDefault(id: Int) {
        dbQuery {
            // An unknown id ends the transaction with no changes.
            val target = SignatureStampsTable.selectAll()
                .where { SignatureStampsTable.id eq id }
                .singleOrNull() ?: return@dbQuery
            val type = target[SignatureStampsTable.type]
            // Retire le statut par défaut de tous les éléments de ce type.
            SignatureStampsTable.update({ SignatureStampsTable.type eq type }) {
                it[isDefault] = false
            }
            // This must run after the type-wide clear, or the target would be reset to false as
            // well.
            SignatureStampsTable.update({ SignatureStampsTable.id eq id }) { up ->
                up[isDefault] = true
            }
        }
    }

    /**
     * The dialog is modal, so setting isVisible blocks until it closes; cancelling leaves
     * directory or file null and the method returns null.
     */
    override suspend fun pickImageFile(): String? = withContext(Dispatchers.Main) {
        val dialog = FileDialog(null as Frame?, "Sélectionner une image de signature/tampon", FileDialog.LOAD).apply {
            file = "*.png;*.jpg;*.jpeg"
            filenameFilter = FilenameFilter { _, name ->
                name.substringAfterLast('.', "").lowercase() in ALLOWED_IMAGE_EXTENSIONS
            }
        }
        dialog.isVisible = true
        val dir = dialog.directory ?: return@withContext null
        val name = dialog.file ?: return@withContext null
        val ext = name.substringAfterLast('.', "").lowercase()
        // The extension is checked again because a FilenameFilter is not honoured by every
        // platform's dialog.
        if (ext !in ALLOWED_IMAGE_EXTENSIONS) return@withContext null
        File(dir, name).absolutePath
    }

    override suspend fun resolveBytes(signature: SignatureStamp): ByteArray? =
        withContext(Dispatchers.IO) {
            // Returns null when the stored file is missing or is not a regular file.
            File(baseDir(), signature.storedFileName).takeIf { it.isFile }?.readBytes()
        }

    private fun guessMimeType(extension: String): String = when (extension.lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    /**
     * valueOf throws if the stored type text matches no SignatureStampType constant; insert writes
     * type.name, so its rows read back.
     */
    private fun toSignatureStamp(row: ResultRow) = SignatureStamp(
        id = row[SignatureStampsTable.id],
        label = row[SignatureStampsTable.label],
        type = SignatureStampType.valueOf(row[SignatureStampsTable.type]),
        storedFileName = row[SignatureStampsTable.storedFileName],
        mimeType = row[SignatureStampsTable.mimeType],
        isDefault = row[SignatureStampsTable.isDefault],
        createdAt = row[SignatureStampsTable.createdAt]
    )
}
