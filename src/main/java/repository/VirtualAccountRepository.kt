/*
 * Declares a suspending contract for virtual accounts: getting or creating an account by type and
 * category key, recording credits and debits with a source type, source id and date, reading
 * balances and transaction history, and tagging, listing or deleting transactions by source, batch
 * or id.
 */
package repository

import model.VirtualAccount
import model.VirtualAccountType
import model.VirtualTransaction

interface VirtualAccountRepository {
    suspend fun getOrCreate(type: VirtualAccountType, categoryKey: String, name: String): VirtualAccount
    suspend fun getAll(): List<VirtualAccount>
    suspend fun getByType(type: VirtualAccountType): List<VirtualAccount>
    /**
     * The two pcg parameters default to null on both credit and debit, so callers may omit the
     * account number and label.
     */
    suspend fun credit(accountId: Int, amount: Double, sourceType: String, sourceId: Int, label: String, date: Long, pcgAccountNumber: String? = null, pcgAccountLabel: String? = null): Int?
    suspend fun debit(accountId: Int, amount: Double, sourceType: String, sourceId: Int, label: String, date: Long, pcgAccountNumber: String? = null, pcgAccountLabel: String? = null): Int?
    suspend fun getBalance(accountId: Int): Double
    suspend fun getTransactions(accountId: Int): List<VirtualTransaction>
    suspend fun deleteBySource(sourceType: String, sourceId: Int)
    suspend fun getAccountNamesBySourceIds(sourceType: String, sourceIds: List<Int>): Map<Int, String>
    suspend fun getTransactionsByBatch(sourceType: String, batchId: Int): List<VirtualTransaction>
    /**
     * Transactions are selected by source type, source id and a creation-time lower bound, then
     * given the batch id.
     */
    suspend fun tagTransactionsWithBatch(sourceType: String, sourceId: Int, sinceCreatedAt: Long, batchId: Int): Int
    suspend fun deleteTransactions(ids: List<Int>)
    suspend fun backfillMissingJournalEntries(): Int
}
