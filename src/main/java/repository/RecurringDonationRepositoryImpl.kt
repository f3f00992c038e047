/*
 * Stores and reads recurring donation pledges and their monthly payment records through Exposed,
 * running each query in its own suspended transaction on the IO dispatcher. Pledges live in one
 * table, and each received month is a row in a payments table tied to a pledge id, year and month.
 * getPendingForMonth combines the two in memory: a pledge is due when it is active, has started,
 * has no payment row for that month and, if it has a duration, has fewer payment rows than that
 * duration. markReceived adds the row that takes a pledge out of the pending list.
 */
package repository

import db.table.RecurringDonationPaymentsTable
import db.table.RecurringDonationsTable
import kotlinx.coroutines.Dispatchers
import model.DonationCategory
import model.RecurringDonation
import model.RecurringDonationPayment
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class RecurringDonationRepositoryImpl : RecurringDonationRepository {

    /**
     * block is not a suspend lambda, so only blocking Exposed calls can run inside it.
     */
    private suspend fun <T> dbQuery(block: () -> T): T = newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Newest pledges come first by creation time, and stopped ones are included.
     */
    override suspend fun getAll(): List<RecurringDonation> = dbQuery {
        RecurringDonationsTable.selectAll()
            .orderBy(RecurringDonationsTable.createdAt, SortOrder.DESC)
            .map { it.toRecurring() }
    }

    /**
     * createdAt comes from the clock here rather than from rd, rd.id is not written, and the
     * database-generated id is returned.
     */
    override suspend fun insert(rd: RecurringDonation): Int = dbQuery {
        RecurringDonationsTable.insert {
            it[donorId] = rd.donorId
            it[donorName] = rd.donorName
            it[amount] = rd.amount
            it[category] = rd.category.name
            it[startYear] = rd.startYear
            it[startMonth] = rd.startMonth
            it[durationMonths] = rd.durationMonths
            it[isActive] = rd.isActive
            it[notes] = rd.notes
            it[createdAt] = System.currentTimeMillis()
        }[RecurringDonationsTable.id]
    }

    /**
     * Only isActive is cleared, so payment history stays, and an unknown id updates zero rows
     * without error.
     */
    override suspend fun stop(id: Int) = dbQuery {
        RecurringDonationsTable.update({ RecurringDonationsTable.id eq id }) { it[isActive] = false }
        Unit
    }

    override suspend fun getPendingForMonth(year: Int, month: Int): List<RecurringDonation> = dbQuery {
        val actives = RecurringDonationsTable.selectAll()
            .where { RecurringDonationsTable.isActive eq true }
            .map { it.toRecurring() }
        // Holds only the ids of pledges with a payment in the requested year and month.
        val paidIds = RecurringDonationPaymentsTable.selectAll()
            .where { (RecurringDonationPaymentsTable.year eq year) and (RecurringDonationPaymentsTable.month eq month) }
            .map { it[RecurringDonationPaymentsTable.recurringDonationId] }
            .toSet()
        actives.filter { rd ->
            // Must have started (year/month >= start year/month)
            val started = rd.startYear < year || (rd.startYear == year && rd.startMonth <= month)
            if (!started) return@filter false
            // Not already paid this month
            if (rd.id in paidIds) return@filter false
            // Not past duration
            if (rd.durationMonths != null) {
                val paymentCount = RecurringDonationPaymentsTable.selectAll()
                    .where { RecurringDonationPaymentsTable.recurringDonationId eq rd.id }
                    .count()
                if (paymentCount >= rd.durationMonths) return@filter false
            }
            true
        }
    }

    /**
     * The chained orderBy calls sort by year descending, then by month descending within a year.
     */
    override suspend fun getPaymentsFor(recurringId: Int): List<RecurringDonationPayment> = dbQuery {
        RecurringDonationPaymentsTable.selectAll()
            .where { RecurringDonationPaymentsTable.recurringDonationId eq recurringId }
            .orderBy(RecurringDonationPaymentsTable.year, SortOrder.DESC)
            .orderBy(RecurringDonationPaymentsTable.month, SortOrder.DESC)
            .map { it.toPayment() }
    }

    /**
     * Each call adds a new row stamped with the current time, and every row counts toward
     * durationMonths in getPendingForMonth.
     */
    override suspend fun markReceived(recurringDonationId: Int, year: Int, month: Int, donationId: Int) = dbQuery {
        RecurringDonationPaymentsTable.insert {
            it[RecurringDonationPaymentsTable.recurringDonationId] = recurringDonationId
            it[RecurringDonationPaymentsTable.year] = year
            it[RecurringDonationPaymentsTable.month] = month
            it[RecurringDonationPaymentsTable.donationId] = donationId
            it[RecurringDonationPaymentsTable.receivedAt] = System.currentTimeMillis()
        }
        Unit
    }

    private fun ResultRow.toRecurring() = RecurringDonation(
        id = this[RecurringDonationsTable.id],
        donorId = this[RecurringDonationsTable.donorId],
        donorName = this[RecurringDonationsTable.donorName],
        amount = this[RecurringDonationsTable.amount],
        category = runCatching { DonationCategory.valueOf(this[RecurringDonationsTable.category]) }.getOrDefault(DonationCategory.GENERAL),
        startYear = this[RecurringDonationsTable.startYear],
        startMonth = this[RecurringDonationsTable.startMonth],
        durationMonths = this[RecurringDonationsTable.durationMonths],
        isActive = this[RecurringDonationsTable.isActive],
        notes = this[RecurringDonationsTable.notes],
        createdAt = this[RecurringDonationsTable.createdAt]
    )

    private fun ResultRow.toPayment() = RecurringDonationPayment(
        id = this[RecurringDonationPaymentsTable.id],
        recurringDonationId = this[RecurringDonationPaymentsTable.recurringDonationId],
        year = this[RecurringDonationPaymentsTable.year],
        month = this[RecurringDonationPaymentsTable.month],
        donationId = this[RecurringDonationPaymentsTable.donationId],
        receivedAt = this[RecurringDonationPaymentsTable.receivedAt]
    )
}
