/*
 * Holds one loan as an immutable record: a direction, a status, amounts, Long timestamps and
 * optional account and import-batch ids.
 */
package model

/**
 * A new loan defaults to id 0, status ACTIVE and totalRepaid 0.0.
 */
data class Loan(
    val id: Int = 0,
    val direction: LoanDirection,
    val personName: String,
    val isOrganization: Boolean = false,
    val amount: Double,
    val startDate: Long,
    val maxDueDate: Long,
    val notes: String? = null,
    val status: LoanStatus = LoanStatus.ACTIVE,
    val importBatchId: Int? = null,
    val totalRepaid: Double = 0.0,
    val virtualAccountId: Int? = null,
    val createdAt: Long = 0L
)
