package model

// ── Signatures et tampons ────────────────────────────────────

data class SignatureStamp(
    val id: Int = 0,
    val label: String,
    val type: SignatureStampType,
    val storedFileName: String,
    val mimeType: String,
    val isDefault: Boolean = false,
    val createdAt: Long = 0L,
)
