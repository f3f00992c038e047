package model

/**
 * Modèle de template d'import sauvegardé.
 * Stocke la configuration de mapping.
 */
data class ImportTemplate(
    val id: Int = 0,
    val name: String,
    val importType: ImportType,
    val mappings: Map<String, String>,
    val createdAt: Long = 0
)
