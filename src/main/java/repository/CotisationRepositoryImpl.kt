/*
 * Stores cotisation rows in CotisationsTable through Exposed and keeps a per-period virtual
 * account in step with them. Insert and update resolve the member id from the first and last name,
 * then credit the COTISATION account for the row's period with the row's amount, tagged with
 * source type "COTISATION" and the row id. Update and delete first remove the entries tagged with
 * that source and id. Bulk deletes collect ids in one transaction, then call delete once per id.
 * Reads map rows back through toCotisation, which tolerates blank name columns and unknown enum
 * names.
 */
package repository

import db.table.CotisationsTable
import kotlinx.coroutines.Dispatchers
import model.Cotisation
import model.CotisationType
import model.PaymentMethod
import model.VirtualAccountType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

class CotisationRepositoryImpl(
    private val virtualAccountRepo: VirtualAccountRepository,
    private val cotisantRepo: CotisantRepository
) : CotisationRepository {

    /**
     * Runs the block in a new suspended transaction on the IO dispatcher; the block is a plain
     * lambda, so it cannot call suspending functions.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Newest date first.
     */
    override suspend fun getAll(): List<Cotisation> = dbQuery {
        CotisationsTable.selectAll()
            .orderBy(CotisationsTable.date, SortOrder.DESC)
            .map { it.toCotisation() }
    }

    /**
     * No ORDER BY, so the order is whatever the database returns.
     */
    override suspend fun getByPeriod(period: String): List<Cotisation> = dbQuery {
        CotisationsTable.selectAll()
            .where { CotisationsTable.period eq period }
            .map { it.toCotisation() }
    }

    override suspend fun getByMember(memberId: Int): List<Cotisation> = dbQuery {
        CotisationsTable.selectAll()
            .where { CotisationsTable.memberId eq memberId }
            .orderBy(CotisationsTable.date, SortOrder.DESC)
            .map { it.toCotisation() }
    }

    /**
     * Ignores cotisation.memberId and takes the id from findOrCreate on the names; memberName is
     * stored exactly as given.
     */
    override suspend fun insert(cotisation: Cotisation): Int = newSuspendedTransaction(Dispatchers.IO) {
        val resolvedMemberId = cotisantRepo.findOrCreate(cotisation.firstName, cotisation.lastName)
        val id = CotisationsTable.insert {
            it[memberId]          = resolvedMemberId
            it[memberName]        = cotisation.memberName
            it[firstName]        = cotisation.firstName
            it[lastName]         = cotisation.lastName
            it[amount]            = cotisation.amount
            it[period]            = cotisation.period
            it[category]          = cotisation.category.name
            it[paymentMethod]     = cotisation.paymentMethod.name
            it[date]              = cotisation.date
            it[bankDepositDate]   = cotisation.bankDepositDate
            it[importBatchId]     = cotisation.importBatchId
            it[notes]             = cotisation.notes
            // Set only here; update never writes createdAt or importBatchId, so both keep their
            // inserted values.
            it[createdAt]         = System.currentTimeMillis()
        }[CotisationsTable.id]
        // Auto-credit the cotisation virtual account of the period
        val account = virtualAccountRepo.getOrCreate(
            type = VirtualAccountType.COTISATION,
            categoryKey = "COTISATION_${cotisation.period}",
            name = "Cotisations ${cotisation.period}"
        )
        // The account key comes from the period, so period "2024" credits "COTISATION_2024"; the
        // source pair ("COTISATION", id) is what deleteBySource matches in update and delete.
        virtualAccountRepo.credit(
            accountId   = account.id,
            amount      = cotisation.amount,
            sourceType  = "COTISATION",
            sourceId    = id,
            label       = "Cotisation — ${cotisation.memberName}",
            date   = cotisation.date
        )
        // The generated row id is the transaction's result.
        id
    }

    override suspend fun update(cotisation: Cotisation) {
        newSuspendedTransaction(Dispatchers.IO) {
            // Removing the old entry before re-crediting means a change of period, say from 2023
            // to 2024, takes the amount off the old period's account and puts it on the new one.
            val resolvedMemberId = cotisantRepo.findOrCreate(cotisation.firstName, cotisation.lastName)
            // Remove old virtual account entry before updating amount
            virtualAccountRepo.deleteBySource("COTISATION", cotisation.id)
            // The selected row is discarded; the query only takes a row lock before the write.
            CotisationsTable.selectAll()
                .where { CotisationsTable.id eq cotisation.id }
                .forUpdate()
                .singleOrNull()
            // No row changes if cotisation.id does not exist.
            CotisationsTable.update({ CotisationsTable.id eq cotisation.id }) {
                it[memberId]        = resolvedMemberId
                // Rebuilt from the name parts, unlike insert; a blank first name with last name
                // "Dupont" gives "Dupont". The credit label below still uses cotisation.memberName
                // as passed in.
                it[memberName]      = "${cotisation.firstName} ${cotisation.lastName}".trim()
                it[firstName]       = cotisation.firstName
                it[lastName]        = cotisation.lastName
                it[amount]          = cotisation.amount
                it[period]          = cotisation.period
                it[category]        = cotisation.category.name
                it[paymentMethod]   = cotisation.paymentMethod.name
                it[date]            = cotisation.date
                it[bankDepositDate] = cotisation.bankDepositDate
                it[notes]           = cotisation.notes
            }
            // Re-credit with updated values
            val account = virtualAccountRepo.getOrCreate(
                type = VirtualAccountType.COTISATION,
                categoryKey = "COTISATION_${cotisation.period}",
                name = "Cotisations ${cotisation.period}"
            )
            // Uses the existing cotisation.id as source id, so a later delete finds this entry.
            virtualAccountRepo.credit(
                accountId  = account.id,
                amount     = cotisation.amount,
                sourceType = "COTISATION",
                sourceId   = cotisation.id,
                label      = "Cotisation — ${cotisation.memberName}",
                date  = cotisation.date
            )
        }
    }

    /**
     * Changes only bankDepositDate; the virtual account credit stays as it is.
     */
    override suspend fun markDeposited(id: Int, depositDate: Long) {
        dbQuery {
            CotisationsTable.selectAll()
                .where { CotisationsTable.id eq id }
                .forUpdate()
                .singleOrNull()
            CotisationsTable.update({ CotisationsTable.id eq id }) {
                it[bankDepositDate] = depositDate
            }
        }
    }

    override suspend fun delete(id: Int) {
        newSuspendedTransaction(Dispatchers.IO) {
            // The entries are removed first, then the row is locked and deleted, all inside this
            // one transaction block.
            virtualAccountRepo.deleteBySource("COTISATION", id)
            // SELECT FOR UPDATE locks the row before deleting it
            CotisationsTable.selectAll()
                .where { CotisationsTable.id eq id }
                .forUpdate()
                .singleOrNull()
            CotisationsTable.deleteWhere { CotisationsTable.id eq id }
        }
    }

    /**
     * Each delete runs in its own transaction, so if one fails, the earlier deletions in the batch
     * stay committed.
     */
    override suspend fun deleteByBatch(batchId: Int) {
        val ids = dbQuery {
            CotisationsTable.selectAll()
                .where { CotisationsTable.importBatchId eq batchId }
                .map { it[CotisationsTable.id] }
        }
        ids.forEach { delete(it) }
    }

    /**
     * Covers dates from 0 to Long.MAX_VALUE, so a row with a negative date is not selected.
     */
    override suspend fun deleteAll() = deleteByDateRange(0L, Long.MAX_VALUE)

    /**
     * Both bounds are inclusive, so a row dated exactly endMs is deleted.
     */
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        // Collect IDs in range then delete via delete() so every virtual account entry is cleaned up
        val ids = dbQuery {
            CotisationsTable.selectAll()
                .where {
                    (CotisationsTable.date greaterEq startMs) and
                    (CotisationsTable.date lessEq endMs)
                }
                .map { it[CotisationsTable.id] }
        }
        ids.forEach { delete(it) }
    }

    /**
     * Filters on the period column, not on dates. SUM over no rows is null, which becomes 0.0.
     */
    override suspend fun sumByYear(year: String): Double = dbQuery {
        CotisationsTable
            .select(CotisationsTable.amount.sum())
            .where { CotisationsTable.period eq year }
            .singleOrNull()
            ?.get(CotisationsTable.amount.sum()) ?: 0.0
    }

    /**
     * Unlike sumByYear, this filters on the date column, using the inclusive month bounds from
     * monthRange.
     */
    override suspend fun sumByMonth(year: Int, month: Int): Double = dbQuery {
        val (start, end) = monthRange(year, month)
        CotisationsTable
            .select(CotisationsTable.amount.sum())
            .where {
                (CotisationsTable.date greaterEq start) and
                (CotisationsTable.date lessEq end)
            }
            .singleOrNull()
            ?.get(CotisationsTable.amount.sum()) ?: 0.0
    }

    /**
     * The month argument is 1-based and Calendar months are 0-based, so month - 1 is passed. The
     * default time zone is used, and month 2 in a leap year spans day 1 00:00:00.000 to day 29
     * 23:59:59.999.
     */
    private fun monthRange(year: Int, month: Int): Pair<Long, Long> {
        val cal = java.util.Calendar.getInstance()
        cal.set(year, month - 1, 1, 0, 0, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        // The calendar already points into the target month here, so getActualMaximum returns that
        // month's own length.
        cal.set(year, month - 1, cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), 23, 59, 59)
        cal.set(java.util.Calendar.MILLISECOND, 999)
        return start to cal.timeInMillis
    }

    /**
     * Rows saved with only memberName get their name parts from it. A stored category or payment
     * method that is not a valid enum name falls back to REGULAR or CASH rather than throwing.
     */
    private fun ResultRow.toCotisation() = Cotisation(
        id             = this[CotisationsTable.id],
        memberId       = this[CotisationsTable.memberId],
        // Use new columns if populated; fall back to splitting old memberName
        firstName      = this[CotisationsTable.firstName].ifBlank {
            // For memberName "A B C" this gives "A"; an empty memberName gives "", because split
            // always returns at least one element.
            this[CotisationsTable.memberName].split(" ").firstOrNull() ?: ""
        },
        lastName       = this[CotisationsTable.lastName].ifBlank {
            // limit = 2 keeps the rest together, so "A B C" gives "B C"; a single word gives "".
            this[CotisationsTable.memberName].split(" ", limit = 2).getOrNull(1) ?: ""
        },
        amount         = this[CotisationsTable.amount],
        period         = this[CotisationsTable.period],
        category       = runCatching { CotisationType.valueOf(this[CotisationsTable.category]) }.getOrDefault(CotisationType.REGULAR),
        paymentMethod  = runCatching { PaymentMethod.valueOf(this[CotisationsTable.paymentMethod]) }.getOrDefault(PaymentMethod.CASH),
        date           = this[CotisationsTable.date],
        bankDepositDate= this[CotisationsTable.bankDepositDate],
        importBatchId  = this[CotisationsTable.importBatchId],
        notes          = this[CotisationsTable.notes],
        createdAt      = this[CotisationsTable.createdAt]
    )
}
