/*
 * Stores and queries donation pledges in DonationPledgesTable with Exposed, running each operation
 * in a suspended transaction on the IO dispatcher. Reads turn rows into DonationPledge through
 * toPledge. updateStatus and fulfill lock the pledge row with forUpdate and delete virtual
 * accounts sourced from "PLEDGE" for that id within their transaction block. Batch, range and full
 * deletions all go through delete one id at a time, so each pledge's virtual account and linked
 * donation are removed too. Monthly and yearly sums use local-calendar millisecond bounds from
 * monthRange and yearRange.
 */
package repository

import db.table.DonationPledgesTable
import kotlinx.coroutines.Dispatchers
import model.DonationCategory
import model.DonationPledge
import model.PledgeStatus
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class PledgeRepositoryImpl(
    private val virtualAccountRepo: VirtualAccountRepository,
    private val donationRepo: DonationRepository,
) : PledgeRepository {

    /**
     * Each call opens its own transaction, so two dbQuery calls in one method commit separately
     * and do not share locks.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Returns every pledge, earliest expected date first.
     */
    override suspend fun getAll(): List<DonationPledge> = dbQuery {
        DonationPledgesTable
            .selectAll()
            .orderBy(DonationPledgesTable.expectedDate, SortOrder.ASC)
            .map { it.toPledge() }
    }

    override suspend fun getByStatus(status: PledgeStatus): List<DonationPledge> = dbQuery {
        DonationPledgesTable
            .selectAll()
            .where { DonationPledgesTable.status eq status.name }
            .orderBy(DonationPledgesTable.expectedDate, SortOrder.ASC)
            .map { it.toPledge() }
    }

    /**
     * Overdue means still PENDING with expectedDate at or before the current epoch milliseconds,
     * so a pledge due exactly now counts; countOverdue applies the same filter.
     */
    override suspend fun getOverdue(): List<DonationPledge> = dbQuery {
        val today = System.currentTimeMillis()
        DonationPledgesTable
            .selectAll()
            .where {
                (DonationPledgesTable.status eq "PENDING") and
                (DonationPledgesTable.expectedDate lessEq today)
            }
            .orderBy(DonationPledgesTable.expectedDate, SortOrder.ASC)
            .map { it.toPledge() }
    }

    /**
     * A donor's list is ordered newest expected date first, unlike the other listings.
     */
    override suspend fun getByDonor(donorId: Int): List<DonationPledge> = dbQuery {
        DonationPledgesTable
            .selectAll()
            .where { DonationPledgesTable.donorId eq donorId }
            .orderBy(DonationPledgesTable.expectedDate, SortOrder.DESC)
            .map { it.toPledge() }
    }

    /**
     * The id inside pledge is ignored and the generated id is returned; createdAt comes from the
     * clock at insert time, not from the pledge.
     */
    override suspend fun insert(pledge: DonationPledge): Int = dbQuery {
        DonationPledgesTable.insert {
            it[donorId]        = pledge.donorId
            it[donorName]      = pledge.donorName
            it[amount]         = pledge.amount
            it[expectedDate]   = pledge.expectedDate
            it[category]       = pledge.category.name
            it[projectLabel]   = pledge.projectLabel
            it[notes]          = pledge.notes
            it[status]         = pledge.status.name
            it[fulfilledDate]  = pledge.fulfilledDate
            it[importBatchId]  = pledge.importBatchId
            it[createdAt]      = System.currentTimeMillis()
        }[DonationPledgesTable.id]
    }

    /**
     * Rewrites only the descriptive columns; if no row has pledge.id, the update matches nothing.
     */
    override suspend fun update(pledge: DonationPledge) {
        newSuspendedTransaction(Dispatchers.IO) {
            // Delete old VA in the same transaction
            virtualAccountRepo.deleteBySource("PLEDGE", pledge.id)

            // Takes a row lock until the transaction ends; the selected row itself is discarded.
            DonationPledgesTable
                .selectAll()
                .where { DonationPledgesTable.id eq pledge.id }
                .forUpdate()
                .singleOrNull()

            DonationPledgesTable.update({ DonationPledgesTable.id eq pledge.id }) {
                it[donorId]      = pledge.donorId
                it[donorName]    = pledge.donorName
                it[amount]       = pledge.amount
                it[expectedDate] = pledge.expectedDate
                it[category]     = pledge.category.name
                it[projectLabel] = pledge.projectLabel
                it[notes]        = pledge.notes
                // Do NOT overwrite status/fulfilledDate here — updateStatus owns that.
            }
        }
    }

    /**
     * Returns quietly when no row has this id, and the status string is written from the enum
     * name.
     */
    override suspend fun updateStatus(id: Int, status: PledgeStatus) {
        newSuspendedTransaction(Dispatchers.IO) {
            val row = DonationPledgesTable
                .selectAll()
                .where { DonationPledgesTable.id eq id }
                .forUpdate()
                .singleOrNull()
            if (row == null) return@newSuspendedTransaction

            val target = row.toPledge()

            // Delete VA in the same transaction, while the pledge row is locked
            virtualAccountRepo.deleteBySource("PLEDGE", id)

            // Example: FULFILLED to PENDING deletes the linked donation and clears the link, while
            // FULFILLED to FULFILLED keeps the link and only restamps fulfilledDate.
            val donationLeaving = target.status == PledgeStatus.FULFILLED &&
                status != PledgeStatus.FULFILLED
            if (donationLeaving) {
                target.fulfilledDonationId?.let { donationRepo.delete(it) }
            }

            DonationPledgesTable.update({ DonationPledgesTable.id eq id }) {
                it[DonationPledgesTable.status] = status.name
                if (donationLeaving) {
                    it[fulfilledDonationId] = null
                }
                // fulfilledDate becomes the current time only for FULFILLED and is cleared for
                // every other status.
                it[fulfilledDate] = if (status == PledgeStatus.FULFILLED)
                    System.currentTimeMillis() else null
            }
        }
    }

    /**
     * Does not look at the current status, so fulfilling an already fulfilled pledge overwrites
     * fulfilledDonationId without deleting the donation it pointed to.
     */
    override suspend fun fulfill(id: Int, donationId: Int) {
        newSuspendedTransaction(Dispatchers.IO) {
            val now = System.currentTimeMillis()

            // Lock the pledge row for this transaction
            val row = DonationPledgesTable
                .selectAll()
                .where { DonationPledgesTable.id eq id }
                .forUpdate()
                .singleOrNull()
            // A missing pledge leaves the virtual account untouched, because the return comes
            // before the deletion.
            if (row == null) return@newSuspendedTransaction

            // Delete VA in same transaction so it commits/rolls back atomically with pledge status
            virtualAccountRepo.deleteBySource("PLEDGE", id)

            DonationPledgesTable.update({ DonationPledgesTable.id eq id }) {
                it[status]              = "FULFILLED"
                it[fulfilledDonationId] = donationId
                it[fulfilledDate]       = now
            }
        }
    }

    /**
     * The read, the virtual account removal, the donation removal and the final row deletion run
     * as separate steps, and only the first and last sit inside dbQuery transactions.
     */
    override suspend fun delete(id: Int) {
        val pledge = dbQuery {
            DonationPledgesTable
                .selectAll()
                .where { DonationPledgesTable.id eq id }
                .singleOrNull()
                ?.toPledge()
        }

        virtualAccountRepo.deleteBySource("PLEDGE", id)

        // Only a pledge that has a linked donation id causes a donation deletion; a missing pledge
        // yields null here and skips it.
        pledge?.fulfilledDonationId?.let { donationRepo.delete(it) }

        // The row is locked before deleteWhere in the same transaction; with a missing id both
        // match nothing.
        dbQuery {
            DonationPledgesTable
                .selectAll()
                .where { DonationPledgesTable.id eq id }
                .forUpdate()
                .singleOrNull()
            DonationPledgesTable.deleteWhere { DonationPledgesTable.id eq id }
        }
    }

    /**
     * Ids are collected first, then each goes through delete, so every pledge in the batch costs
     * several transactions rather than one bulk statement.
     */
    override suspend fun deleteByBatch(batchId: Int) {
        val ids = dbQuery {
            DonationPledgesTable
                .selectAll()
                .where { DonationPledgesTable.importBatchId eq batchId }
                .map { it[DonationPledgesTable.id] }
        }
        ids.forEach { delete(it) }
    }

    /**
     * The range 0..Long.MAX_VALUE covers every non-negative expectedDate; a row with a negative
     * expectedDate would not be matched.
     */
    override suspend fun deleteAll() { deleteByDateRange(0L, Long.MAX_VALUE) }

    /**
     * Both bounds are inclusive, so a pledge exactly at startMs or endMs is deleted.
     */
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val ids = dbQuery {
            DonationPledgesTable
                .selectAll()
                .where {
                    (DonationPledgesTable.expectedDate greaterEq startMs) and
                    (DonationPledgesTable.expectedDate lessEq endMs)
                }
                .map { it[DonationPledgesTable.id] }
        }
        ids.forEach { delete(it) }
    }

    /**
     * Exposed's count returns a Long, narrowed here to Int.
     */
    override suspend fun countOverdue(): Int = dbQuery {
        val today = System.currentTimeMillis()
        DonationPledgesTable
            .selectAll()
            .where {
                (DonationPledgesTable.status eq "PENDING") and
                (DonationPledgesTable.expectedDate lessEq today)
            }
            .count()
            .toInt()
    }

    /**
     * Filters on fulfilledDate rather than expectedDate, with inclusive bounds; SUM over no rows
     * yields null, which becomes 0.0.
     */
    override suspend fun sumFulfilledByMonth(year: Int, month: Int): Double = dbQuery {
        val (start, end) = monthRange(year, month)
        DonationPledgesTable
            .select(DonationPledgesTable.amount.sum())
            .where {
                (DonationPledgesTable.status eq "FULFILLED") and
                (DonationPledgesTable.fulfilledDate greaterEq start) and
                (DonationPledgesTable.fulfilledDate lessEq end)
            }
            .singleOrNull()
            ?.get(DonationPledgesTable.amount.sum()) ?: 0.0
    }

    /**
     * Same query as the monthly sum, bounded by the whole calendar year.
     */
    override suspend fun sumFulfilledByYear(year: Int): Double = dbQuery {
        val (start, end) = yearRange(year)
        DonationPledgesTable
            .select(DonationPledgesTable.amount.sum())
            .where {
                (DonationPledgesTable.status eq "FULFILLED") and
                (DonationPledgesTable.fulfilledDate greaterEq start) and
                (DonationPledgesTable.fulfilledDate lessEq end)
            }
            .singleOrNull()
            ?.get(DonationPledgesTable.amount.sum()) ?: 0.0
    }


    /**
     * month is 1-based and shifted to Calendar's 0-based months, with both bounds computed in the
     * default time zone.
     */
    private fun monthRange(year: Int, month: Int): Pair<Long, Long> {
        val cal = java.util.Calendar.getInstance()
        // Milliseconds are cleared separately because the six-argument set leaves the current
        // milliseconds from getInstance in place.
        cal.set(year, month - 1, 1, 0, 0, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
        val s = cal.timeInMillis
        // getActualMaximum reads the month set just above, so month 2 ends on day 28 or 29
        // depending on the year, at 23:59:59.999.
        cal.set(year, month - 1, cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), 23, 59, 59)
        cal.set(java.util.Calendar.MILLISECOND, 999)
        return s to cal.timeInMillis
    }

    /**
     * Spans January 1 00:00:00.000 to December 31 23:59:59.999 in local time.
     */
    private fun yearRange(year: Int): Pair<Long, Long> {
        val cal = java.util.Calendar.getInstance()
        cal.set(year, 0, 1, 0, 0, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
        val s = cal.timeInMillis
        cal.set(year, 11, 31, 23, 59, 59); cal.set(java.util.Calendar.MILLISECOND, 999)
        return s to cal.timeInMillis
    }

    /**
     * An unknown category name falls back to ZAKAT_MAL when it is "ZAKAT" and to GENERAL
     * otherwise, while status has no fallback, so an unrecognized status string makes valueOf
     * throw.
     */
    private fun ResultRow.toPledge() = DonationPledge(
        id                 = this[DonationPledgesTable.id],
        donorId            = this[DonationPledgesTable.donorId],
        donorName          = this[DonationPledgesTable.donorName],
        amount             = this[DonationPledgesTable.amount],
        expectedDate       = this[DonationPledgesTable.expectedDate],
        category           = runCatching { DonationCategory.valueOf(this[DonationPledgesTable.category]) }
                                .getOrElse { if (this[DonationPledgesTable.category] == "ZAKAT") DonationCategory.ZAKAT_MAL else DonationCategory.GENERAL },
        projectLabel       = this[DonationPledgesTable.projectLabel],
        notes              = this[DonationPledgesTable.notes],
        status             = PledgeStatus.valueOf(this[DonationPledgesTable.status]),
        importBatchId      = this[DonationPledgesTable.importBatchId],
        fulfilledDonationId = this[DonationPledgesTable.fulfilledDonationId],
        fulfilledDate      = this[DonationPledgesTable.fulfilledDate],
        createdAt          = this[DonationPledgesTable.createdAt],
    )
}
