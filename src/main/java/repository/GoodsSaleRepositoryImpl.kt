/*
 * Stores goods sales in GoodsSalesTable through Exposed and keeps a GOODS virtual account in step
 * with them. Each insert or update credits that account with the sale total under source type
 * "GOODS_SALE" and the sale id. Update and delete first remove the entry for that source, and both
 * run in the same suspended transaction as the row change. Sums come from SQL SUM and fall back to
 * 0.0. Bulk deletes read the ids in one transaction and then delete each sale in its own, so a
 * failure partway leaves the earlier deletions committed.
 */
package repository

import db.table.GoodsSalesTable
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import model.GoodsSale
import model.PaymentMethod
import model.VirtualAccountType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class GoodsSaleRepositoryImpl(
    private val virtualAccountRepo: VirtualAccountRepository
) : GoodsSaleRepository {

    /**
     * Runs a non-suspending block in a new suspended transaction on the IO dispatcher; used by the
     * read-only and single-table methods.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Newest sale first by its date column, not by creation time.
     */
    override suspend fun getAll(): List<GoodsSale> = dbQuery {
        GoodsSalesTable.selectAll()
            .orderBy(GoodsSalesTable.date, SortOrder.DESC)
            .map { row -> row.toSale() }
    }

    /**
     * La vente et son crédit au compte virtuel GOODS sont dans la même
     * transaction — succès tous les deux, ou échec tous les deux.
     */
    override suspend fun insert(sale: GoodsSale): Int = newSuspendedTransaction(Dispatchers.IO) {
        // The generated key is read back from the insert and becomes both the return value and the
        // ledger sourceId.
        val id = GoodsSalesTable.insert {
            it[itemName]         = sale.itemName
            it[quantity]         = sale.quantity
            it[unitPrice]        = sale.unitPrice
            it[totalAmount]      = sale.totalAmount
            it[buyerName]        = sale.buyerName
            it[date]             = sale.date
            // Stored as the enum name; toSale reads it back with valueOf and falls back to CASH
            // for unknown text.
            it[paymentMethod]    = sale.paymentMethod.name
            it[bankDepositDate]  = sale.bankDepositDate
            it[importBatchId]    = sale.importBatchId
            it[notes]            = sale.notes
            // Set only here; update leaves createdAt and importBatchId unchanged.
            it[createdAt]        = System.currentTimeMillis()
        }[GoodsSalesTable.id]

        // Ensures the GOODS account exists before crediting; a sale of 3 chairs is labelled "Chair
        // (x3)".
        val account = virtualAccountRepo.getOrCreate(
            VirtualAccountType.GOODS, "GOODS", "Ventes de matériel"
        )
        virtualAccountRepo.credit(
            accountId   = account.id,
            amount      = sale.totalAmount,
            sourceType  = "GOODS_SALE",
            sourceId    = id,
            label = "${sale.itemName} (x${sale.quantity})",
            date      = sale.date
        )
        id
    }

    override suspend fun update(sale: GoodsSale): Unit = newSuspendedTransaction(Dispatchers.IO) {
        // Removes the old credit before writing the new one, so a total changed from 100 to 120
        // leaves one credit of 120 rather than 220.
        virtualAccountRepo.deleteBySource("GOODS_SALE", sale.id)
        // Takes a row lock with SELECT FOR UPDATE for the rest of the transaction; the row itself
        // is not used.
        GoodsSalesTable.selectAll().where { GoodsSalesTable.id eq sale.id }
            .forUpdate().singleOrNull()

        GoodsSalesTable.update({ GoodsSalesTable.id eq sale.id }) {
            it[itemName]         = sale.itemName
            it[quantity]         = sale.quantity
            it[unitPrice]        = sale.unitPrice
            it[totalAmount]      = sale.totalAmount
            it[buyerName]        = sale.buyerName
            it[date]             = sale.date
            it[paymentMethod]    = sale.paymentMethod.name
            it[bankDepositDate]  = sale.bankDepositDate
            it[notes]            = sale.notes
        }

        val account = virtualAccountRepo.getOrCreate(
            VirtualAccountType.GOODS, "GOODS", "Ventes de matériel"
        )
        virtualAccountRepo.credit(
            accountId = account.id, amount = sale.totalAmount, sourceType = "GOODS_SALE",
            sourceId = sale.id, label = "${sale.itemName} (x${sale.quantity})",
            date = sale.date
        )
    }

    /**
     * The ledger entry goes first, then the locked row, all in one transaction, so neither
     * survives without the other.
     */
    override suspend fun delete(id: Int): Unit {
        newSuspendedTransaction(Dispatchers.IO) {
            virtualAccountRepo.deleteBySource("GOODS_SALE", id)
            GoodsSalesTable.selectAll().where { GoodsSalesTable.id eq id }
                .forUpdate().singleOrNull()
            GoodsSalesTable.deleteWhere { GoodsSalesTable.id eq id }
        }
    }

    /**
     * SUM over no rows is SQL NULL, which reaches the elvis operator as null and yields 0.0.
     */
    override suspend fun sumTotal(): Double = dbQuery {
        GoodsSalesTable
            .select(GoodsSalesTable.totalAmount.sum())
            .singleOrNull()
            ?.get(GoodsSalesTable.totalAmount.sum())
            ?.toDouble() ?: 0.0
    }

    /**
     * Both bounds are inclusive, matching the last-millisecond end from monthRange.
     */
    override suspend fun sumByMonth(year: Int, month: Int): Double = dbQuery {
        val (from, to) = monthRange(year, month)
        GoodsSalesTable
            .select(GoodsSalesTable.totalAmount.sum())
            .where { GoodsSalesTable.date greaterEq from and (GoodsSalesTable.date lessEq to) }
            .singleOrNull()
            ?.get(GoodsSalesTable.totalAmount.sum())
            ?.toDouble() ?: 0.0
    }

    override suspend fun sumByYear(year: Int): Double = dbQuery {
        val (from, to) = yearRange(year)
        GoodsSalesTable
            .select(GoodsSalesTable.totalAmount.sum())
            .where { GoodsSalesTable.date greaterEq from and (GoodsSalesTable.date lessEq to) }
            .singleOrNull()
            ?.get(GoodsSalesTable.totalAmount.sum())
            ?.toDouble() ?: 0.0
    }

    /**
     * Month is 1-based and shifted to Calendar's 0-based field, in the default time zone; for
     * February of a leap year the day maximum is 29, so the range ends on the 29th at
     * 23:59:59.999.
     */
    private fun monthRange(y: Int, m: Int): Pair<Long, Long> {
        val cal = Calendar.getInstance()
        cal.set(y, m - 1, 1, 0, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val from = cal.timeInMillis
        // getActualMaximum is read after the month has been set to day 1, so it reflects this
        // month's length.
        cal.set(y, m - 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return from to cal.timeInMillis
    }

    /**
     * From 1 January 00:00:00.000 to 31 December 23:59:59.999 in the default time zone.
     */
    private fun yearRange(y: Int): Pair<Long, Long> {
        val cal = Calendar.getInstance()
        cal.set(y, 0, 1, 0, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val from = cal.timeInMillis
        cal.set(y, 11, 31, 23, 59, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return from to cal.timeInMillis
    }

    /**
     * Locks the row, then sets only the deposit date; the trailing Unit makes the result Unit
     * instead of the update count.
     */
    override suspend fun markDeposited(id: Int, depositDate: Long) = dbQuery {
        GoodsSalesTable
            .selectAll().where { GoodsSalesTable.id eq id }
            .forUpdate().singleOrNull()
        GoodsSalesTable.update({ GoodsSalesTable.id eq id }) {
            it[bankDepositDate] = depositDate
        }
        Unit
    }
    /**
     * Cash still to take to the bank: rows whose method text is "CASH" and whose deposit date is
     * still null.
     */
    override suspend fun sumCashToDeposit(): Double = dbQuery {
        GoodsSalesTable
            .select(GoodsSalesTable.totalAmount.sum())
            .where {
                (GoodsSalesTable.paymentMethod eq "CASH") and
                        GoodsSalesTable.bankDepositDate.isNull()
            }
            .singleOrNull()
            ?.get(GoodsSalesTable.totalAmount.sum())
            ?.toDouble() ?: 0.0
    }
    /**
     * Each id goes through delete, so its ledger entry is removed as well.
     */
    override suspend fun deleteByBatch(batchId: Int) {
        val ids = dbQuery {
            GoodsSalesTable.selectAll().where { GoodsSalesTable.importBatchId eq batchId }
                .map { it[GoodsSalesTable.id] }
        }
        ids.forEach { delete(it) }
    }

    override suspend fun deleteAll() {
        // Rows with a negative date fall outside this range and are kept.
        deleteByDateRange(0L, Long.MAX_VALUE)
    }

    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val ids = dbQuery {
            GoodsSalesTable
                .selectAll().where { GoodsSalesTable.date greaterEq startMs and
                        (GoodsSalesTable.date lessEq endMs) }
                .map { it[GoodsSalesTable.id] }
        }
        ids.forEach { delete(it) }
    }
    /**
     * Numeric money columns are converted to Double for the model.
     */
    private fun ResultRow.toSale() = GoodsSale(
        id              = this[GoodsSalesTable.id],
        itemName        = this[GoodsSalesTable.itemName],
        quantity        = this[GoodsSalesTable.quantity],
        unitPrice       = this[GoodsSalesTable.unitPrice].toDouble(),
        totalAmount     = this[GoodsSalesTable.totalAmount].toDouble(),
        buyerName       = this[GoodsSalesTable.buyerName],
        date            = this[GoodsSalesTable.date],
        paymentMethod   = runCatching { PaymentMethod.valueOf(this[GoodsSalesTable.paymentMethod]) }
            .getOrDefault(PaymentMethod.CASH),
        bankDepositDate = this[GoodsSalesTable.bankDepositDate],
        importBatchId   = this[GoodsSalesTable.importBatchId],
        notes           = this[GoodsSalesTable.notes],
        createdAt       = this[GoodsSalesTable.createdAt]
    )
}
