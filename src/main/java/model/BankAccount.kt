package model

/**
 * Balances are Double, so sums and equality checks can carry rounding error. The three
 * last-statement fields all default to null.
 */
data class BankAccount(
    val id: Int = 0,
    val name: String,
    val pcgNumber: String,              // chart-of-accounts number
    val isDefault: Boolean = false,
    val notes: String? = null,

    // Initial balance (opening balance)
    val openingBalance: Double = 0.0,
    val openingBalanceDate: Long? = null,

    // Import state: which month of statements has been imported for this account
    val lastStatementImportMonth: String? = null,
    val lastStatementEndingBalance: Double? = null,  // Closing balance of last imported statement
    val lastStatementCutoffDate: Long? = null,        // Cutoff date timestamp of last statement

    val createdAt: Long = 0L
)
