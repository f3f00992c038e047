/*
 * Stores and reads mosque collection records in the collections table, and keeps a matching credit
 * on a virtual account for each record. Reads and totals run through dbQuery, each in its own
 * transaction on the IO dispatcher. Insert, update and delete open their own transactions, because
 * they change the row and the account credit together. The credit is linked to the row by the
 * source tag "COLLECTION" plus the row id, which lets update and delete find it again. Bulk
 * deletes first gather ids, then call delete once per id, so every credit is removed along with
 * its row.
 */
package repository

import db.table.CollectionsTable
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import model.DonationCategory
import model.MosqueeCollection
import model.VirtualAccountType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

class CollectionRepositoryImpl(
    private val virtualAccountRepo: VirtualAccountRepository
) : CollectionRepository {

    /**
     * Runs the block inside a new suspended Exposed transaction on Dispatchers.IO and returns the
     * block's value, so callers get plain results without handling the transaction themselves.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getAll(): List<MosqueeCollection> = dbQuery {
        // Newest first: rows are ordered by the date column, descending.
        CollectionsTable.selectAll()
            .orderBy(CollectionsTable.date, SortOrder.DESC)
            .map { it.toCollection() }
    }

    override suspend fun getById(id: Int): MosqueeCollection? = dbQuery {
        // Yields null when no row has this id.
        CollectionsTable.selectAll().where { CollectionsTable.id eq id }
            .singleOrNull()?.toCollection()
    }

    override suspend fun getNotDeposited(): List<MosqueeCollection> = dbQuery {
        // A row counts as not deposited while its bankDepositDate is null; markDeposited is what
        // fills that column in.
        CollectionsTable.selectAll()
            .where { CollectionsTable.bankDepositDate.isNull() }
            .map { it.toCollection() }
    }

    override suspend fun getNotValidated(): List<MosqueeCollection> = dbQuery {
        // A row is listed while either validator slot is empty, so a row with only one validator
        // still appears.
        CollectionsTable.selectAll()
            .where { (CollectionsTable.validator1.isNull()) or (CollectionsTable.validator2.isNull()) }
            .map { it.toCollection() }
    }

    override suspend fun insert(collection: MosqueeCollection): Int = newSuspendedTransaction(Dispatchers.IO) {
        // The id and createdAt fields of the passed object are ignored: the database assigns the
        // id, and createdAt is taken from the clock here.
        val id = CollectionsTable.insert { row ->
            row[CollectionsTable.eventName]       = collection.eventName
            row[CollectionsTable.location]        = collection.location
            row[CollectionsTable.date]            = collection.date
            row[CollectionsTable.responsible]     = collection.responsible
            row[CollectionsTable.amountCoins]     = collection.amountCoins
            row[CollectionsTable.amountBills]     = collection.amountBills
            row[CollectionsTable.amountCard]      = collection.amountCard
            row[CollectionsTable.category]        = collection.category.name
            row[CollectionsTable.validator1]      = collection.validator1
            row[CollectionsTable.validator2]      = collection.validator2
            row[CollectionsTable.bankDepositDate] = collection.bankDepositDate
            row[CollectionsTable.bankDepositRef]  = collection.bankDepositRef
            row[CollectionsTable.importBatchId]   = collection.importBatchId
            row[CollectionsTable.notes]           = collection.notes
            row[CollectionsTable.createdAt]       = System.currentTimeMillis()
        } get CollectionsTable.id

        // The new row id is passed as the credit's source id; update and delete later find the
        // credit through deleteBySource("COLLECTION", id).
        val account = virtualAccountRepo.getOrCreate(VirtualAccountType.COLLECTION, "COLLECTION", "Collectes")
        virtualAccountRepo.credit(
            account.id, collection.total, "COLLECTION", id,
            "Collecte — ${collection.eventName}", collection.date
        )
        id
    }



    override suspend fun update(collection: MosqueeCollection) {
        newSuspendedTransaction(Dispatchers.IO) {
            // Drop the previous credit; it is re-created below with the new total
            virtualAccountRepo.deleteBySource("COLLECTION", collection.id)
            // Lock the row before updating it
            CollectionsTable.selectAll()
                .where { CollectionsTable.id eq collection.id }
                .forUpdate().singleOrNull()

            // importBatchId and createdAt are not written, so an edit keeps the row's batch link
            // and creation time.
            CollectionsTable.update({ CollectionsTable.id eq collection.id }) { row ->
                row[CollectionsTable.eventName]       = collection.eventName
                row[CollectionsTable.location]        = collection.location
                row[CollectionsTable.date]            = collection.date
                row[CollectionsTable.responsible]     = collection.responsible
                row[CollectionsTable.amountCoins]     = collection.amountCoins
                row[CollectionsTable.amountBills]     = collection.amountBills
                row[CollectionsTable.amountCard]      = collection.amountCard
                row[CollectionsTable.category]        = collection.category.name
                row[CollectionsTable.validator1]      = collection.validator1
                row[CollectionsTable.validator2]      = collection.validator2
                row[CollectionsTable.bankDepositDate] = collection.bankDepositDate
                row[CollectionsTable.bankDepositRef]  = collection.bankDepositRef
                row[CollectionsTable.notes]           = collection.notes
            }

            // The credit is rebuilt from the edited total and date. For example, raising the total
            // from 50.0 to 80.0 leaves one credit of 80.0, not two credits.
            val account = virtualAccountRepo.getOrCreate(VirtualAccountType.COLLECTION, "COLLECTION", "Collectes")
            virtualAccountRepo.credit(
                account.id, collection.total, "COLLECTION", collection.id,
                "Collecte — ${collection.eventName}", collection.date
            )
        }
    }

    override suspend fun markDeposited(id: Int, depositDate: Long, ref: String?) {
        dbQuery {
            // Locks the row first, then sets only the deposit date and reference; a null ref
            // clears any earlier reference.
            CollectionsTable.selectAll()
                .where { CollectionsTable.id eq id }
                .forUpdate().singleOrNull()
            CollectionsTable.update({ CollectionsTable.id eq id }) { row ->
                row[CollectionsTable.bankDepositDate] = depositDate
                row[CollectionsTable.bankDepositRef]  = ref
            }
            // Makes the block return Unit instead of the updated-row count that the update call
            // returns.
            Unit
        }
    }

    override suspend fun delete(id: Int) {
        // The account credit is removed in the same transaction as the row, so a failed row delete
        // keeps it.
        newSuspendedTransaction(Dispatchers.IO) {
            virtualAccountRepo.deleteBySource("COLLECTION", id)
            CollectionsTable.selectAll().where { CollectionsTable.id eq id }.forUpdate().singleOrNull()
            CollectionsTable.deleteWhere { CollectionsTable.id eq id }
        }
    }

    override suspend fun deleteByBatch(batchId: Int) {
        // Ids are read in one transaction, then each delete runs in its own transaction. If a
        // delete fails partway through, the rows already removed stay removed.
        val ids = dbQuery {
            CollectionsTable.selectAll()
                .where { CollectionsTable.importBatchId eq batchId }
                .map { it[CollectionsTable.id] }
        }
        ids.forEach { delete(it) }
    }

    override suspend fun deleteAll() {
        // Covers dates from 0 up to Long.MAX_VALUE inclusive. Rows whose date is negative, that is
        // before the epoch, fall outside this range.
        deleteByDateRange(0L, Long.MAX_VALUE)
    }

    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        // Both bounds are inclusive. Deleting row by row through delete also removes each row's
        // account credit.
        val ids = dbQuery {
            CollectionsTable.selectAll()
                .where { (CollectionsTable.date greaterEq startMs) and (CollectionsTable.date lessEq endMs) }
                .map { it[CollectionsTable.id] }
        }
        ids.forEach { delete(it) }
    }

    override suspend fun sumTotal(): Double = dbQuery {
        // SQL SUM over no rows yields null, so each sum defaults to 0.0. For example, coins 10.5,
        // bills 20.0 and card 5.0 give 35.5.
        val row = CollectionsTable.select(
            CollectionsTable.amountCoins.sum(),
            CollectionsTable.amountBills.sum(),
            CollectionsTable.amountCard.sum()
        ).singleOrNull() ?: return@dbQuery 0.0
        (row[CollectionsTable.amountCoins.sum()] ?: 0.0) +
                (row[CollectionsTable.amountBills.sum()] ?: 0.0) +
                (row[CollectionsTable.amountCard.sum()]  ?: 0.0)
    }

    override suspend fun sumToDeposit(): Double = dbQuery {
        // Only coin and bill amounts of rows with no deposit date are added up. Card amounts are
        // left out, so a row with 10 coins, 20 bills and 15 card counts as 30.
        val row = CollectionsTable.select(CollectionsTable.amountCoins.sum(), CollectionsTable.amountBills.sum())
            .where { CollectionsTable.bankDepositDate.isNull() }
            .singleOrNull() ?: return@dbQuery 0.0
        (row[CollectionsTable.amountCoins.sum()] ?: 0.0) + (row[CollectionsTable.amountBills.sum()] ?: 0.0)
    }

    override suspend fun sumByMonth(year: Int, month: Int): Double = dbQuery {
        // The month is 1-based; monthRange converts it for Calendar.
        val (start, end) = monthRange(year, month)
        val row = CollectionsTable.select(
            CollectionsTable.amountCoins.sum(), CollectionsTable.amountBills.sum(), CollectionsTable.amountCard.sum()
        ).where { (CollectionsTable.date greaterEq start) and (CollectionsTable.date lessEq end) }
            .singleOrNull() ?: return@dbQuery 0.0
        (row[CollectionsTable.amountCoins.sum()] ?: 0.0) +
                (row[CollectionsTable.amountBills.sum()] ?: 0.0) +
                (row[CollectionsTable.amountCard.sum()]  ?: 0.0)
    }

    override suspend fun sumByYear(year: Int): Double = dbQuery {
        // The range uses the default time zone, from January 1 at 00:00:00.000 to December 31 at
        // 23:59:59.999, with both ends inclusive.
        val cal = Calendar.getInstance().apply { set(year, Calendar.JANUARY, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        val start = cal.timeInMillis
        cal.apply { set(year, Calendar.DECEMBER, 31, 23, 59, 59); set(Calendar.MILLISECOND, 999) }
        val end = cal.timeInMillis

        val row = CollectionsTable.select(
            CollectionsTable.amountCoins.sum(), CollectionsTable.amountBills.sum(), CollectionsTable.amountCard.sum()
        ).where { (CollectionsTable.date greaterEq start) and (CollectionsTable.date lessEq end) }
            .singleOrNull() ?: return@dbQuery 0.0
        (row[CollectionsTable.amountCoins.sum()] ?: 0.0) +
                (row[CollectionsTable.amountBills.sum()] ?: 0.0) +
                (row[CollectionsTable.amountCard.sum()]  ?: 0.0)
    }

    override suspend fun getByMonth(year: Int, month: Int): List<MosqueeCollection> = dbQuery {
        // Same inclusive bounds as sumByMonth, and rows come back newest first.
        val (start, end) = monthRange(year, month)
        CollectionsTable.selectAll()
            .where { (CollectionsTable.date greaterEq start) and (CollectionsTable.date lessEq end) }
            .orderBy(CollectionsTable.date, SortOrder.DESC)
            .map { it.toCollection() }
    }

    private fun monthRange(year: Int, month: Int): Pair<Long, Long> {
        // Calendar months are 0-based, hence month - 1. Milliseconds are cleared so the start is
        // exactly midnight on the 1st.
        val cal = Calendar.getInstance().apply { set(year, month - 1, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        val start = cal.timeInMillis
        // getActualMaximum is read while the calendar is still in the target month, so the length
        // depends on the month and the year. MILLISECOND stays 0 from the first step, so the end
        // is 23:59:59.000. For example, month 2 of a leap year gives the 29th at 23:59:59.000.
        cal.apply { set(year, month - 1, getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59) }
        return start to cal.timeInMillis
    }

    private fun ResultRow.toCollection(): MosqueeCollection {
        // valueOf throws on a stored name that is not a DonationCategory constant. runCatching
        // turns that into GENERAL, so an unknown category never breaks reading the row.
        val category = runCatching {
            DonationCategory.valueOf(this[CollectionsTable.category])
        }.getOrDefault(DonationCategory.GENERAL)

        return MosqueeCollection(
            id              = this[CollectionsTable.id],
            eventName       = this[CollectionsTable.eventName],
            location        = this[CollectionsTable.location],
            date            = this[CollectionsTable.date],
            responsible     = this[CollectionsTable.responsible],
            amountCoins     = this[CollectionsTable.amountCoins],
            amountBills     = this[CollectionsTable.amountBills],
            amountCard      = this[CollectionsTable.amountCard],
            category        = category,
            validator1      = this[CollectionsTable.validator1],
            validator2      = this[CollectionsTable.validator2],
            bankDepositDate = this[CollectionsTable.bankDepositDate],
            bankDepositRef  = this[CollectionsTable.bankDepositRef],
            importBatchId   = this[CollectionsTable.importBatchId],
            notes           = this[CollectionsTable.notes],
            createdAt       = this[CollectionsTable.createdAt]
        )
    }
}
