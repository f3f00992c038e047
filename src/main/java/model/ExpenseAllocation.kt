package model

/**
 * Ventilation d'une ligne de dépense entre plusieurs comptes virtuels.
 * Chaque ventilation conserve le pourcentage et le montant imputés.
 */
data class ExpenseAllocation(
    val id: Int = 0,
    val expenseId: Int,
    val virtualAccountId: Int,
    val virtualAccountName: String = "",
    val percent: Double,
    val amount: Double
)
