package model

/**
 * Clôture d'exercice.
 */
data class FiscalYearClosure(
    val id: Int = 0,
    val year: Int,
    val closureDate: Long,
    val reportANouveau: Double,
    val locked: Boolean = false
)
