package accounting

/**
 * Représentation immuable d'un compte du PCG (plan comptable général).
 */
data class PcgAccount(
    val number: String,
    val label: String,
    /** Classe comptable */
    val classe: Int
)
