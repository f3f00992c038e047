/*
 * Holds a mapping from a normalized bank label and amount to an action string, with optional
 * categories, donor id, free texts, project label and usage timestamps.
 */
package model

/**
 * As a data class, equality compares every field, including id and both timestamps.
 */
data class BankLabelMapping(
    val id: Int = 0,
    val normalizedLabel: String,
    val amount: Double,  // transaction amount
    val action: String,
    val donationCategory: DonationCategory? = null,
    val expenseCategory: GlobalExpenseCategory? = null,
    val revenuDiversCategory: RevenuDiversCategory? = null,
    val donorId: Int? = null,
    val text1: String? = null,
    val text2: String? = null,
    val projectLabel: String? = null,
    val isAnonymous: Boolean = false,
    val lastUsedAt: Long = 0L,
    val lastTransactionDate: Long = 0L
)
