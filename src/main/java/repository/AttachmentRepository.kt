package repository

import model.Attachment

/**
 * Polymorphic repository for justificatifs. Each attachment is bound to
 * exactly one parent record via the pair (sourceType, sourceId).
 */
interface AttachmentRepository {
    suspend fun getForSource(sourceType: String, sourceId: Int): List<Attachment>
    suspend fun getAll(): List<Attachment>
    /**
     * Returns attachments of every sourceId that share this sourceType.
     */
    suspend fun getForSourceType(sourceType: String): List<Attachment>
    suspend fun insert(
        sourceType: String,
        sourceId: Int,
        pickedFilePath: String,
    ): Attachment
    suspend fun delete(id: Int)
    /**
     * Removes every attachment bound to the (sourceType, sourceId) pair, not a single attachment.
     */
    suspend fun deleteForSource(sourceType: String, sourceId: Int)

    /** Resolve absolute path of attachment's file. */
    fun resolveAbsolutePath(attachment: Attachment): String

    /** Single-file picker for justificatifs. Returns null when nothing is picked. */
    suspend fun pickJustificatifFile(): String?

    /** Open the attachment's file. */
    suspend fun openAttachment(attachment: Attachment)
}
