package repository

import model.BankStatementLine

/**
 * Lines belong to a bank account and can also be grouped by import batch or linked to a source by
 * type and id.
 */
interface BankStatementLineRepository {
    suspend fun getForAccount(bankAccountId: Int): List<BankStatementLine>
    suspend fun insert(line: BankStatementLine): Int
    suspend fun deleteByBatch(batchId: Int)

    /** Wipe every bank statement line across all accounts. */
    suspend fun deleteAll()

    /** Delete bank lines whose source is the source of one of these virtual transactions. */
    suspend fun deleteByVirtualTxIds(ids: List<Int>)

    /** Delete bank lines belonging to one source. */
    suspend fun deleteForSource(sourceType: String, sourceId: Int)

    /** Sum of bank amounts for one source. */
    suspend fun sumAmountForSource(sourceType: String, sourceId: Int): Double

    /** Sum of bank amounts per source, keyed by source id. */
    suspend fun sumAmountForSources(sourceType: String, sourceIds: List<Int>): Map<Int, Double>
}
