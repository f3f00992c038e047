/*
 * Holds the three optional invoice fields; isEmpty is true only when all three are null.
 */
package service

data class InvoiceSuggestion(
    val amount: Double? = null,
    val date: Long? = null,
    val supplier: String? = null
) {
    fun isEmpty(): Boolean = amount == null && date == null && supplier == null
}
