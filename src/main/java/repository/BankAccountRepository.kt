package repository

import model.BankAccount

/**
 * Computed balances are returned as Double and statement months as String, the same types used
 * when marking a statement imported.
 */
interface BankAccountRepository {
    suspend fun getAll(): List<BankAccount>
    /**
     * Returns null when no account has the given id.
     */
    suspend fun getById(id: Int): BankAccount?
    suspend fun getDefault(): BankAccount?
    /** Insert a fresh [BankAccount]; returns the new id. */
    suspend fun insert(item: BankAccount): Int
    suspend fun update(item: BankAccount)
    suspend fun delete(id: Int)
    /** Mark the account as the default. */
    suspend fun setDefault(id: Int)

    /** Update the per-account import-statement fields. */
    suspend fun markStatementImported(accountId: Int, month: String, endingBalance: Double, cutoffDate: Long)
    /** Clear the per-account import-statement fields. */
    suspend fun clearStatementImport(accountId: Int)

    /** Real balance of the account, optionally as of [asOfDate]. */
    suspend fun computeRealBalance(bankAccount: BankAccount, asOfDate: Long? = null): Double
    /** Total of cash/check movements not yet deposited. */
    suspend fun computeUndepositedTotal(): Double
}
