/*
 * Stores and reads bank statement lines with Exposed, and each public method runs its work in its
 * own suspended transaction on the IO dispatcher through dbQuery. A line is tied to its origin by
 * a (sourceType, sourceId) pair. The deletes and sums filter on that pair, and
 * deleteByVirtualTxIds first resolves virtual transaction ids to such pairs. Lines from one import
 * can be removed together by importBatchId. Rows are turned into BankStatementLine by toLine.
 */
package repository

import androidx.compose.runtime.internal.StabilityInferred
import db.table.BankStatementLinesTable
import db.table.VirtualTransactionsTable
import kotlinx.coroutines.Dispatchers
import model.BankStatementLine
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

@StabilityInferred(parameters = 1)
class BankStatementLineRepositoryImpl : BankStatementLineRepository {
    /**
     * Every statement inside block shares one transaction, so the lookup and the deletes in
     * deleteByVirtualTxIds are done in the same transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Newest date comes first. An account with no lines gives an empty list.
     */
    override suspend fun getForAccount(bankAccountId: Int): List<BankStatementLine> = dbQuery {
        BankStatementLinesTable.selectAll()
            .where { BankStatementLinesTable.bankAccountId eq bankAccountId }
            .orderBy(BankStatementLinesTable.date, SortOrder.DESC)
            .map { it.toLine() }
    }

    /**
     * Returns the generated id of the new row.
     */
    override suspend fun insert(line: BankStatementLine): Int = dbQuery {
        BankStatementLinesTable.insert {
            it[bankAccountId] = line.bankAccountId
            it[date] = line.date
            it[amount] = line.amount
            it[label] = line.label
            it[externalId] = line.externalId
            it[sourceType] = line.sourceType
            it[sourceId] = line.sourceId
            it[importBatchId] = line.importBatchId
            // createdAt comes from the clock at insert time, so any createdAt already set on line
            // is ignored.
            it[createdAt] = System.currentTimeMillis()
        } get BankStatementLinesTable.id
    }

    /**
     * Only rows whose importBatchId equals batchId are removed. Rows with another batch id are
     * left alone.
     */
    override suspend fun deleteByBatch(batchId: Int): Unit = dbQuery {
        BankStatementLinesTable.deleteWhere { importBatchId eq batchId }
    }

    override suspend fun deleteAll(): Unit = dbQuery {
        BankStatementLinesTable.deleteAll()
    }

    /**
     * Each virtual transaction id is mapped to its (sourceType, sourceId) pair. distinct means a
     * shared pair is deleted once, so ids 3 and 4 that both point to ("x", 7) cause one DELETE.
     * That DELETE removes every statement line with that pair.
     */
    override suspend fun deleteByVirtualTxIds(ids: List<Int>): Unit = dbQuery {
        VirtualTransactionsTable.selectAll().where { VirtualTransactionsTable.id inList ids }
            .map { it[VirtualTransactionsTable.sourceType] to it[VirtualTransactionsTable.sourceId] }
            .distinct()
            .forEach { (type, id) ->
                BankStatementLinesTable.deleteWhere {
                    (BankStatementLinesTable.sourceType eq type) and (BankStatementLinesTable.sourceId eq id)
                }
            }
    }

    override suspend fun deleteForSource(sourceType: String, sourceId: Int): Unit = dbQuery {
        BankStatementLinesTable.deleteWhere {
            (BankStatementLinesTable.sourceType eq sourceType) and
            (BankStatementLinesTable.sourceId eq sourceId)
        }
    }

    /**
     * The sum is built in Kotlin row by row, and it stays 0.0 when no line matches.
     */
    override suspend fun sumAmountForSource(sourceType: String, sourceId: Int): Double = dbQuery {
        var total = 0.0
        BankStatementLinesTable.selectAll()
            .where {
                (BankStatementLinesTable.sourceType eq sourceType) and
                (BankStatementLinesTable.sourceId eq sourceId)
            }
            .forEach { total += it[BankStatementLinesTable.amount] }
        total
    }

    override suspend fun sumAmountForSources(sourceType: String, sourceIds: List<Int>): Map<Int, Double> = dbQuery {
        // An empty id list returns an empty map without querying the database.
        if (sourceIds.isEmpty()) return@dbQuery emptyMap()
        // The total is computed in SQL with SUM, grouped by sourceId. Lines (7, 10.0), (7, -2.5)
        // and (9, 4.0) asked for ids [7, 9, 11] give {7: 7.5, 9: 4.0}. Id 11 has no lines, so it
        // is absent from the map rather than mapped to 0.0. Rows with a null sourceId are dropped,
        // and a null sum becomes 0.0.
        val amountSum = BankStatementLinesTable.amount.sum()
        BankStatementLinesTable
            .select(BankStatementLinesTable.sourceId, amountSum)
            .where {
                (BankStatementLinesTable.sourceType eq sourceType) and
                (BankStatementLinesTable.sourceId inList sourceIds)
            }
            .groupBy(BankStatementLinesTable.sourceId)
            .mapNotNull { row ->
                row[BankStatementLinesTable.sourceId]?.let { id ->
                    id to (row[amountSum] ?: 0.0)
                }
            }
            .toMap()
    }

    /**
     * Copies every column, including the stored createdAt, into the model.
     */
    private fun ResultRow.toLine() = BankStatementLine(
        id = this[BankStatementLinesTable.id],
        bankAccountId = this[BankStatementLinesTable.bankAccountId],
        date = this[BankStatementLinesTable.date],
        amount = this[BankStatementLinesTable.amount],
        label = this[BankStatementLinesTable.label],
        externalId = this[BankStatementLinesTable.externalId],
        sourceType = this[BankStatementLinesTable.sourceType],
        sourceId = this[BankStatementLinesTable.sourceId],
        importBatchId = this[BankStatementLinesTable.importBatchId],
        createdAt = this[BankStatementLinesTable.createdAt]
    )
}
