package model

// ── AnnexeDeclaration ──────────────────────────────────────────────────────
/** Contenu de l'annexe de la déclaration, pour une année donnée. Les données suivantes
 *  sont saisies par l'association :
 *  - activités exercées au cours de l'exercice (descriptif libre)
 *  - choix comptables significatifs (description des méthodes retenues)
 *  - montant total des rémunérations versées aux dirigeants */
data class AnnexeDeclaration(
    val year: Int,
    val activitesExercice: String? = null,
    val choixComptables: String? = null,
    val remunerationsDirigeants: Double = 0.0,
    val remunerationsDirigeantsNote: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
