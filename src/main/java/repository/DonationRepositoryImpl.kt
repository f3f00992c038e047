/*
 * Stores donations with Exposed and keeps a virtual-account ledger in step with them. Every query
 * runs inside a suspended transaction on the IO dispatcher. insert and update also pick a target
 * virtual account from the donation's category and project label, fetch or create that account,
 * and credit it with an entry whose source is "DONATION" plus the donation id. update and delete
 * first remove the entries for that source, so each stored donation is left with one credit built
 * from its latest values. Bulk deletes collect ids first and then pass each one through delete,
 * while month and year filters turn calendar periods into inclusive millisecond bounds on the date
 * column.
 */
package repository

import db.table.DonationsTable
import model.DEPOSIT_TRACKED_METHODS
import model.Donation
import model.DonationCategory
import model.PaymentMethod
import model.VirtualAccountType
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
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

/**
 * virtualAccountRepo holds the ledger side, and its calls are made from inside the same
 * transaction blocks that write DonationsTable.
 */
class DonationRepositoryImpl(
    private val virtualAccountRepo: VirtualAccountRepository
) : DonationRepository {

    /**
     * Runs a non-suspending block in newSuspendedTransaction on Dispatchers.IO and returns the
     * block's value. The reads, markDeposited and markFiscalReceiptGenerated go through it, while
     * insert, update and delete open their transaction directly.
     */
    private suspend fun <T> dbQuery(block: () -> T) =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Un don non anonyme doit être lié à un donateur ;
     * un don anonyme peut rester avec donorId = null.
     */
    private fun requireDonorLinkedUnlessAnonymous(donation: Donation) {
        // require throws IllegalArgumentException with this message, and insert and update call it
        // before any write, so a rejected donation changes nothing.
        require(donation.isAnonymous || donation.donorId != null) {
            "Un don non anonyme doit être lié à un donateur (donorId requis)"
        }
    }

    /**
     * Returns every donation, newest date first.
     */
    override suspend fun getAll() = dbQuery {
        DonationsTable.selectAll()
            .orderBy(DonationsTable.date, SortOrder.DESC)
            .map { it.toDonation() }
    }

    /**
     * Looks the row up by primary key and returns null when no row has that id.
     */
    override suspend fun getById(id: Int) = dbQuery {
        DonationsTable.selectAll()
            .where { DonationsTable.id eq id }
            .singleOrNull()
            ?.toDonation()
    }

    /**
     * Returns one donor's donations, newest first, and an empty list for a donor with none.
     */
    override suspend fun getByDonor(donorId: Int) = dbQuery {
        DonationsTable.selectAll()
            .where { DonationsTable.donorId eq donorId }
            .orderBy(DonationsTable.date, SortOrder.DESC)
            .map { it.toDonation() }
    }

    /**
     * Both bounds from monthRange are inclusive, so a donation dated exactly at either end is
     * included.
     */
    override suspend fun getByMonth(year: Int, month: Int) = dbQuery {
        val (start, end) = monthRange(year, month)
        DonationsTable.selectAll()
            .where { (DonationsTable.date greaterEq start) and (DonationsTable.date lessEq end) }
            .orderBy(DonationsTable.date, SortOrder.DESC)
            .map { it.toDonation() }
    }

    /**
     * Matches donations whose stored payment-method name is in DEPOSIT_TRACKED_METHODS and whose
     * bank deposit date is still null; no ordering is applied.
     */
    override suspend fun getCashToDeposit() = dbQuery {
        DonationsTable.selectAll()
            .where { (DonationsTable.paymentMethod inList DEPOSIT_TRACKED_METHODS.map { it.name }) and (DonationsTable.bankDepositDate.isNull()) }
            .map { it.toDonation() }
    }

    override suspend fun insert(donation: Donation): Int = newSuspendedTransaction(Dispatchers.IO) {
        requireDonorLinkedUnlessAnonymous(donation)
        // The generated id read back here becomes the sourceId of the ledger entry written below.
        val id = DonationsTable.insert {
            it[DonationsTable.donorId]            = donation.donorId
            it[DonationsTable.donorName]          = donation.donorName
            it[DonationsTable.amount]             = donation.amount
            it[DonationsTable.date]               = donation.date
            it[DonationsTable.paymentMethod]      = donation.paymentMethod.name
            it[DonationsTable.category]           = donation.category.name
            it[DonationsTable.poleId]             = donation.poleId
            it[DonationsTable.projectId]          = donation.projectId
            it[DonationsTable.isAnonymous]        = donation.isAnonymous
            it[DonationsTable.wantsFiscalReceipt] = donation.wantsFiscalReceipt
            it[DonationsTable.isForeignOrigin]    = donation.isForeignOrigin
            it[DonationsTable.bankDepositDate]    = donation.bankDepositDate
            it[DonationsTable.importBatchId]      = donation.importBatchId
            it[DonationsTable.receivedBy]         = donation.receivedBy
            it[DonationsTable.notes]              = donation.notes
            it[DonationsTable.isRecurring]        = donation.isRecurring
            it[DonationsTable.recurringMonths]    = donation.recurringMonths
            it[DonationsTable.projectLabel]       = donation.projectLabel
            // createdAt is set only here, because update never writes it.
            it[DonationsTable.createdAt]          = System.currentTimeMillis()
        } get DonationsTable.id
        // The PROJECT category credits a PROJECT-type account, and every other category credits a
        // DONATION-type account.
        val accountType = if (donation.category == DonationCategory.PROJECT) VirtualAccountType.PROJECT else VirtualAccountType.DONATION
        // For example, the label "new roof" gives "PROJECT_NEW_ROOF". A null or blank label falls
        // back to category.name, so all such project donations share the account keyed "PROJECT".
        val accountKey  = if (donation.category == DonationCategory.PROJECT && !donation.projectLabel.isNullOrBlank())
            "PROJECT_${donation.projectLabel!!.uppercase().replace(" ", "_")}"
        else donation.category.name
        // This is the display name handed to getOrCreate alongside the key, and it is derived
        // under the same condition as the key.
        val accountName = if (donation.category == DonationCategory.PROJECT && !donation.projectLabel.isNullOrBlank())
            "Projet : ${donation.projectLabel}"
        else donation.category.label
        val account = virtualAccountRepo.getOrCreate(accountType, accountKey, accountName)
        // Credits the full amount. The ("DONATION", id) pair is what update and delete later pass
        // to deleteBySource.
        virtualAccountRepo.credit(
            accountId = account.id, amount = donation.amount,
            sourceType = "DONATION", sourceId = id,
            label = "${donation.category.label} — ${donation.donorName}",
            date = donation.date
        )
        id
    }

    /**
     * The key and name derivation here must match insert, or edited donations would land in
     * different accounts than new ones.
     */
    override suspend fun update(donation: Donation) {
        newSuspendedTransaction(Dispatchers.IO) {
            requireDonorLinkedUnlessAnonymous(donation)
            // Old ledger entries are removed before the rewrite, so the credit below replaces the
            // earlier one instead of adding to it, and a changed amount or category moves the
            // credit.
            virtualAccountRepo.deleteBySource("DONATION", donation.id)
            // Takes a SELECT ... FOR UPDATE lock on the row for the rest of the transaction; the
            // row itself is discarded.
            DonationsTable.selectAll()
                .where { DonationsTable.id eq donation.id }
                .forUpdate()
                .singleOrNull()
            // Rewrites every editable column, leaving createdAt and fiscalReceiptDate as they
            // were.
            DonationsTable.update({ DonationsTable.id eq donation.id }) {
                it[DonationsTable.donorId]            = donation.donorId
                it[DonationsTable.donorName]          = donation.donorName
                it[DonationsTable.amount]             = donation.amount
                it[DonationsTable.date]               = donation.date
                it[DonationsTable.paymentMethod]      = donation.paymentMethod.name
                it[DonationsTable.category]           = donation.category.name
                it[DonationsTable.poleId]             = donation.poleId
                it[DonationsTable.projectId]          = donation.projectId
                it[DonationsTable.isAnonymous]        = donation.isAnonymous
                it[DonationsTable.wantsFiscalReceipt] = donation.wantsFiscalReceipt
                it[DonationsTable.isForeignOrigin]    = donation.isForeignOrigin
                it[DonationsTable.bankDepositDate]    = donation.bankDepositDate
                it[DonationsTable.importBatchId]      = donation.importBatchId
                it[DonationsTable.receivedBy]         = donation.receivedBy
                it[DonationsTable.notes]              = donation.notes
                it[DonationsTable.isRecurring]        = donation.isRecurring
                it[DonationsTable.recurringMonths]    = donation.recurringMonths
                it[DonationsTable.projectLabel]       = donation.projectLabel
            }
            val accountType = if (donation.category == DonationCategory.PROJECT) VirtualAccountType.PROJECT else VirtualAccountType.DONATION
            val accountKey  = if (donation.category == DonationCategory.PROJECT && !donation.projectLabel.isNullOrBlank())
                "PROJECT_${donation.projectLabel!!.uppercase().replace(" ", "_")}"
            else donation.category.name
            val accountName = if (donation.category == DonationCategory.PROJECT && !donation.projectLabel.isNullOrBlank())
                "Projet : ${donation.projectLabel}"
            else donation.category.label
            val account = virtualAccountRepo.getOrCreate(accountType, accountKey, accountName)
            // sourceId is donation.id because the row already exists.
            virtualAccountRepo.credit(
                accountId = account.id, amount = donation.amount,
                sourceType = "DONATION", sourceId = donation.id,
                label = "${donation.category.label} — ${donation.donorName}",
                date = donation.date
            )
        }
    }

    /**
     * Locks the row, then stamps the deposit date, which drops the donation from getCashToDeposit
     * and sumCashToDeposit. An unknown id updates zero rows without error.
     */
    override suspend fun markDeposited(id: Int, depositDate: Long) = dbQuery {
        DonationsTable.selectAll()
            .where { DonationsTable.id eq id }
            .forUpdate()
            .singleOrNull()
        DonationsTable.update({ DonationsTable.id eq id }) {
            it[bankDepositDate] = depositDate
        }
        // Makes the block return Unit instead of the updated-row count.
        Unit
    }

    override suspend fun delete(id: Int) {
        // Ledger entries are removed first, then the row is locked and deleted, all within one
        // transaction.
        newSuspendedTransaction(Dispatchers.IO) {
            virtualAccountRepo.deleteBySource("DONATION", id)
            DonationsTable.selectAll()
                .where { DonationsTable.id eq id }
                .forUpdate()
                .singleOrNull()
            DonationsTable.deleteWhere { DonationsTable.id eq id }
        }
    }

    /**
     * SQL SUM over no matching rows yields NULL, so the elvis returns 0.0 for a month without
     * donations.
     */
    override suspend fun sumByMonth(year: Int, month: Int) = dbQuery {
        val (start, end) = monthRange(year, month)
        DonationsTable
            .select(DonationsTable.amount.sum())
            .where { (DonationsTable.date greaterEq start) and (DonationsTable.date lessEq end) }
            .singleOrNull()
            ?.get(DonationsTable.amount.sum()) ?: 0.0
    }

    /**
     * Uses the same filter as getCashToDeposit and returns the total, or 0.0 when nothing is
     * pending.
     */
    override suspend fun sumCashToDeposit() = dbQuery {
        DonationsTable
            .select(DonationsTable.amount.sum())
            .where {
                (DonationsTable.paymentMethod inList DEPOSIT_TRACKED_METHODS.map { it.name }) and
                (DonationsTable.bankDepositDate.isNull())
            }
            .singleOrNull()
            ?.get(DonationsTable.amount.sum()) ?: 0.0
    }

    /**
     * Records the current time as the receipt date, and calling it again overwrites the earlier
     * stamp.
     */
    override suspend fun markFiscalReceiptGenerated(id: Int) = dbQuery {
        DonationsTable.update({ DonationsTable.id eq id }) {
            it[fiscalReceiptDate] = System.currentTimeMillis()
        }
        Unit
    }

    /**
     * Totals foreign-origin donations within yearRange, giving 0.0 when there are none.
     */
    override suspend fun sumForeignOriginByYear(year: Int) = dbQuery {
        val (start, end) = yearRange(year)
        DonationsTable
            .select(DonationsTable.amount.sum())
            .where {
                (DonationsTable.date greaterEq start) and (DonationsTable.date lessEq end) and
                    (DonationsTable.isForeignOrigin eq true)
            }
            .singleOrNull()
            ?.get(DonationsTable.amount.sum()) ?: 0.0
    }

    override suspend fun getByYear(year: Int) = dbQuery {
        val (start, end) = yearRange(year)
        DonationsTable.selectAll()
            .where { (DonationsTable.date greaterEq start) and (DonationsTable.date lessEq end) }
            .orderBy(DonationsTable.date, SortOrder.DESC)
            .map { it.toDonation() }
    }

    override suspend fun getForeignOriginByYear(year: Int) = dbQuery {
        val (start, end) = yearRange(year)
        DonationsTable
            .selectAll()
            .where {
                (DonationsTable.date greaterEq start) and (DonationsTable.date lessEq end) and
                    (DonationsTable.isForeignOrigin eq true)
            }
            .orderBy(DonationsTable.date, SortOrder.DESC)
            .map { it.toDonation() }
    }

    /**
     * Uses Calendar in the JVM default time zone. month is 1-based here while Calendar months are
     * 0-based, hence month - 1.
     */
    private fun monthRange(year: Int, month: Int): Pair<Long, Long> {
        val cal = Calendar.getInstance()
        cal.set(year, month - 1, 1, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        // getActualMaximum reads the month just set. For example, month = 2 in a leap year gives
        // index 1 and 29 days, so the range ends on the 29th at 23:59:59.
        cal.set(year, month - 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59)
        return start to cal.timeInMillis
    }

    /**
     * The year runs from index 0, day 1, 00:00:00.000 to index 11, day 31, 23:59:59.
     */
    private fun yearRange(year: Int): Pair<Long, Long> {
        val cal = Calendar.getInstance()
        cal.set(year, 0, 1, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.set(year, 11, 31, 23, 59, 59)
        return start to cal.timeInMillis
    }

    override suspend fun deleteByBatch(batchId: Int) {
        // Ids are read in one transaction and then deleted one by one.
        val ids = dbQuery {
            DonationsTable.selectAll()
                .where { DonationsTable.importBatchId eq batchId }
                .map { it[DonationsTable.id] }
        }
        // Each delete opens its own transaction, so a failure partway leaves the earlier donations
        // already removed.
        ids.forEach { delete(it) }   // delete() supprime aussi les écritures du compte virtuel
    }

    /**
     * The range 0 to Long.MAX_VALUE covers every non-negative date.
     */
    override suspend fun deleteAll() = deleteByDateRange(0L, Long.MAX_VALUE)

    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        // On récupère les IDs d'abord, puis on appelle delete(id) qui supprime
        // aussi les écritures du compte virtuel pour chaque don.
        val ids = dbQuery {
            DonationsTable.selectAll()
                .where { (DonationsTable.date greaterEq startMs) and (DonationsTable.date lessEq endMs) }
                .map { it[DonationsTable.id] }
        }
        // An empty id list deletes nothing and makes no ledger calls.
        ids.forEach { delete(it) }
    }

    /**
     * Trims labels, drops blank ones, and merges case variants, keeping the first spelling read.
     * For example, "Roof" then "roof " yields only "Roof". sorted then applies case-sensitive
     * String order.
     */
    override suspend fun getDistinctProjectLabels() = dbQuery {
        DonationsTable
            .select(DonationsTable.projectLabel)
            .where { DonationsTable.projectLabel.isNotNull() }
            .mapNotNull { it[DonationsTable.projectLabel]?.trim()?.takeIf { s -> s.isNotBlank() } }
            .distinctBy { it.lowercase() }
            .sorted()
    }

    /**
     * Maps a row back to Donation. PaymentMethod.valueOf throws IllegalArgumentException for a
     * stored name that matches no enum constant.
     */
    private fun ResultRow.toDonation() = Donation(
        id                  = this[DonationsTable.id],
        donorId             = this[DonationsTable.donorId],
        donorName           = this[DonationsTable.donorName],
        amount              = this[DonationsTable.amount],
        date                = this[DonationsTable.date],
        paymentMethod       = PaymentMethod.valueOf(this[DonationsTable.paymentMethod]),
        category            = runCatching {
            // An unknown category does not throw: "ZAKAT" maps to ZAKAT_MAL and any other
            // unmatched value maps to GENERAL.
            DonationCategory.valueOf(this[DonationsTable.category])
        }.getOrElse {
            // "ZAKAT" → ZAKAT_MAL, toute autre valeur inconnue → GENERAL
            if (this[DonationsTable.category] == "ZAKAT") DonationCategory.ZAKAT_MAL
            else DonationCategory.GENERAL
        },
        poleId              = this[DonationsTable.poleId],
        projectId           = this[DonationsTable.projectId],
        isRecurring         = this[DonationsTable.isRecurring],
        isAnonymous         = this[DonationsTable.isAnonymous],
        wantsFiscalReceipt  = this[DonationsTable.wantsFiscalReceipt],
        isForeignOrigin     = this[DonationsTable.isForeignOrigin],
        fiscalReceiptDate   = this[DonationsTable.fiscalReceiptDate],
        bankDepositDate     = this[DonationsTable.bankDepositDate],
        importBatchId       = this[DonationsTable.importBatchId],
        receivedBy          = this[DonationsTable.receivedBy],
        notes               = this[DonationsTable.notes],
        recurringMonths     = this[DonationsTable.recurringMonths],
        projectLabel        = this[DonationsTable.projectLabel],
        createdAt           = this[DonationsTable.createdAt]
    )
}
