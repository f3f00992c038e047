package pdf

/**
 * Ligne du Compte de Résultat : libellé du compte et montant.
 */
data class CrLigne(val label: String, val amount: Double)
