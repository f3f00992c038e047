/*
 * Records and lists import batches with Exposed, running each public method in its own suspended
 * transaction on the IO dispatcher through dbQuery. insert hands back the generated id, getAll
 * maps rows back into ImportBatch objects, newest first, and delete and deleteAll remove one row
 * or every row.
 */
package repository

import db.table.ImportBatchesTable
import kotlinx.coroutines.Dispatchers
import model.ImportBatch
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class ImportBatchRepositoryImpl : ImportBatchRepository {

    /**
     * Runs the block in newSuspendedTransaction on Dispatchers.IO, so blocking JDBC work leaves
     * the caller's thread and every table access happens inside a transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun insert(batch: ImportBatch): Int = dbQuery {
        // batch.id is never written. The returned id is the key the database generated.
        ImportBatchesTable.insert {
            it[importType] = batch.importType
            it[fileName] = batch.fileName
            it[importDate] = batch.importDate
            it[rowCount] = batch.rowCount
        }[ImportBatchesTable.id]
    }

    override suspend fun getAll(): List<ImportBatch> = dbQuery {
        // Sorting by importDate descending puts the most recent import first.
        ImportBatchesTable.selectAll()
            .orderBy(ImportBatchesTable.importDate, SortOrder.DESC)
            .map { row ->
                ImportBatch(
                    id = row[ImportBatchesTable.id],
                    importType = row[ImportBatchesTable.importType],
                    fileName = row[ImportBatchesTable.fileName],
                    importDate = row[ImportBatchesTable.importDate],
                    rowCount = row[ImportBatchesTable.rowCount],
                )
            }
    }

    override suspend fun delete(id: Int) = dbQuery {
        ImportBatchesTable.deleteWhere { ImportBatchesTable.id eq id }
        // The trailing Unit discards deleteWhere's row count so the lambda's result matches the
        // interface's Unit return.
        Unit
    }

    override suspend fun deleteAll() = dbQuery {
        ImportBatchesTable.deleteAll()
        Unit
    }
}
