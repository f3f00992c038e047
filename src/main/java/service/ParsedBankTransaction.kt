/*
 * One statement transaction: date, signed amount, label and optional external id.
 */
package service

data class ParsedBankTransaction(
    val date: Long,
    val amount: Double,
    val label: String,
    val externalId: String? = null
)
