/*
 * Holds one statement line for a bank account; id, createdAt and every nullable field default when
 * omitted.
 */
package model

data class BankStatementLine(
    val id: Int = 0,
    val bankAccountId: Int,
    val date: Long,
    val amount: Double,
    val label: String,
    val externalId: String? = null,
    val sourceType: String? = null,
    val sourceId: Int? = null,
    val importBatchId: Int? = null,
    val createdAt: Long = 0
)
