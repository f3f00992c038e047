package pdf

/** Solde d'un compte projet + ventilation des crédits par origine.
 *  generositeCredits = part des crédits issue de la générosité */
data class ProjectAccountOrigin(
    val balance: Double,
    val generositeCredits: Double,
    val totalCredits: Double,
)
