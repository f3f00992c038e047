package repository

import model.SignatureStamp
import model.SignatureStampType

/**
 * Signature and stamp images. Rows point at copies kept in the app's storage, never at the
 * originally picked files, so deleting a row also removes its copy.
 */
interface SignatureStampRepository {

    suspend fun getAll(): List<SignatureStamp>

    /**
     * Null when no stamp has this id.
     */
    suspend fun getById(id: Int): SignatureStamp?

    /** The stamp flagged default for [type], or null when none is configured. */
    suspend fun getDefault(type: SignatureStampType): SignatureStamp?

    /**
     * Stores the chosen image file. The caller passes a freshly picked
     * image path — outside the app's data directory. The impl copies the
     * bytes into the storage dir and records the copy's [SignatureStamp.imagePath].
     */
    suspend fun insert(
        label: String,
        type: SignatureStampType,
        pickedFilePath: String,
    ): SignatureStamp

    /** Removes the DB row and the stored file. */
    suspend fun delete(id: Int)

    /** Flags [id] as the default for its type, clearing the same-type flag on siblings. */
    suspend fun setDefault(id: Int)

    /**
     * Lets the user pick an image file and returns the chosen
     * absolute path, or `null` on cancel.
     */
    suspend fun pickImageFile(): String?

    /**
     * Materialises [signature]'s bytes for PDF embedding. Null when the source
     * cannot be resolved.
     */
    suspend fun resolveBytes(signature: SignatureStamp): ByteArray?
}
