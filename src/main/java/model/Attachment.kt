package model

// ── Attachment ────────────────────────────────────────────────────────────────
/**
 * Pièce jointe associée à une entité de l'application.
 * [sourceType] identifie le type de l'entité.
 * [sourceId] est l'id de l'entité parente.
 * [storedFileName] est le nom du fichier stocké, [originalFileName] celui d'origine.
 */
data class Attachment(
    val id: Int = 0,
    val sourceType: String,
    val sourceId: Int,
    val originalFileName: String,
    val storedFileName: String,
    val fileSize: Long,
    val mimeType: String,
    val createdAt: Long = 0L
)
