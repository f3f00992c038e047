package model

/**
 * Lot d'import historique.
 */
data class ImportBatch(
    val id: Int = 0,
    val importType: String,
    val fileName: String,
    val importDate: Long,
    val rowCount: Int
)
