/*
 * Holds one dated movement for a cash register, typed by MovementType; supplier, budgetLabel,
 * notes and virtualAccountId are optional, and hasAttachment defaults to false.
 */
package model

data class CashMovement(
    val id: Int = 0,
    val cashRegisterId: Int,
    val date: Long,
    val type: MovementType,
    val label: String,
    val supplier: String? = null,
    val budgetLabel: String? = null,
    val amount: Double,
    val hasAttachment: Boolean = false,
    val notes: String? = null,
    val virtualAccountId: Int? = null,
    val createdAt: Long = 0
)
