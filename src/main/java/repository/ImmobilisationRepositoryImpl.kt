/*
 * Stores fixed assets, their account allocations and their payments in database tables, and keeps
 * the matching virtual-account movements and journal entries in step with them. Each creation,
 * edit or migration posts an engagement entry (fixed assets debited, suppliers credited) under a
 * piece reference built from the asset id. Payments debit virtual accounts with the payment id as
 * source id, and a disposal posts an exit entry plus an optional credit to a destination account.
 * Deletions and cancellations find those movements again by the same source names and ids, so the
 * strings and ids used when posting must match those used when removing. Most writes first ask the
 * fiscal-year repository whether the relevant date falls in a locked year, and each dbQuery or
 * newSuspendedTransaction call runs as its own transaction on the IO dispatcher.
 */
package repository

import accounting.PcgMapping

import db.table.ImmobilisationAllocationsTable
import db.table.ImmobilisationPaymentsTable
import db.table.ImmobilisationsTable
import db.table.VirtualAccountsTable

import java.util.Calendar

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers

import model.Immobilisation
import model.ImmobilisationAllocation
import model.ImmobilisationPayment
import model.JournalLine

import org.jetbrains.exposed.sql.JoinType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

/**
 * Depends on three repositories: vaRepo for virtual-account debits, credits and deletions by
 * source, accountingRepo for journal entries keyed by piece reference, and fiscalYearRepo for the
 * lock check.
 */
class ImmobilisationRepositoryImpl(
    private val vaRepo: VirtualAccountRepository,
    private val accountingRepo: AccountingRepository,
    private val fiscalYearRepo: FiscalYearRepository
) : ImmobilisationRepository {

    /**
     * Runs the block in a new suspended transaction on Dispatchers.IO, so methods that call it
     * several times run each step in a separate transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    // ─── Verrouillage exercice ───

    private suspend fun checkNotLocked(date: Long) {
        // Throws IllegalStateException for any date the fiscal-year repository reports as locked.
        // Callers run it before their writes, so nothing is written for a locked year.
        if (fiscalYearRepo.isDateLocked(date)) {
            throw IllegalStateException("Exercice clôturé et verrouillé : cette opération n'est plus modifiable.")
        }
    }

    // ─── Écriture d'engagement (TOUJOURS) ───

    private suspend fun postEngagementEntry(item: Immobilisation, oldId: Int) {
        // The entry is balanced: item.amount is debited to fixed assets and credited to suppliers,
        // for example 1000.0 on each side. The piece reference carries the asset id, which
        // migrateToEngagementIfNeeded looks up to tell whether this entry already exists.
        val pcgDebit = PcgMapping.IMMOBILISATIONS_CORPORELLES
        val pcgCredit = PcgMapping.FOURNISSEURS
        accountingRepo.recordEntry(
            journalCode = "OD",
            date = item.acquisitionDate,
            pieceRef = "IMMOBILISATION_ENGAGEMENT:$oldId",
            label = "Engagement — ${item.label}",
            lines = listOf(
                JournalLine(accountNumber = pcgDebit.number, accountLabel = pcgDebit.label,
                    debit = item.amount, credit = 0.0, label = item.label),
                JournalLine(accountNumber = pcgCredit.number, accountLabel = pcgCredit.label,
                    debit = 0.0, credit = item.amount, label = item.label)
            )
        )
    }

    // ─── CRUD ───

    override suspend fun getAll(): List<Immobilisation> = dbQuery {
        // Newest acquisitions come first.
        ImmobilisationsTable.selectAll()
            .orderBy(ImmobilisationsTable.acquisitionDate, SortOrder.DESC)
            .map { it.toImmobilisation() }
    }

    override suspend fun getById(id: Int): Immobilisation? = dbQuery {
        // Returns null when no row has this id.
        ImmobilisationsTable.selectAll().where { ImmobilisationsTable.id eq id }
            .singleOrNull()?.toImmobilisation()
    }

    override suspend fun insert(item: Immobilisation): Int {
        // A single virtual account becomes one allocation at 100 percent. Without one the list is
        // empty, and no allocation rows are written.
        val allocations = item.virtualAccountId?.let { listOf(it to 100.0) } ?: emptyList()
        return insert(item, allocations)
    }

    override suspend fun insert(
        item: Immobilisation,
        allocations: List<Pair<Int, Double>>,
        paidNow: Boolean
    ): Int {
        // The lock check runs before the transaction opens, so a locked acquisition date leaves no
        // row behind.
        checkNotLocked(item.acquisitionDate)
        return newSuspendedTransaction(Dispatchers.IO) {
            val newId = ImmobilisationsTable.insert {
                it[label] = item.label
                it[amount] = item.amount
                it[acquisitionDate] = item.acquisitionDate
                it[dureeAnnees] = item.dureeAnnees
                // The single-account column is filled only for a cash purchase with exactly one
                // allocation. With zero or several allocations, or when the asset is not paid now,
                // it stays null.
                it[virtualAccountId] = if (paidNow) allocations.singleOrNull()?.first else null
                it[notes] = item.notes
                it[importBatchId] = item.importBatchId
                it[createdAt] = System.currentTimeMillis()
            }[ImmobilisationsTable.id]

            // Allocations (au prorata)
            if (allocations.isNotEmpty()) {
                // Amounts are split in proportion to the percentages, which need not sum to 100.
                // For 1000.0 split as (3, 60.0) and (5, 40.0), the rows get 600.0 and 400.0, while
                // (3, 1.0) and (5, 1.0) give 500.0 each.
                val totalPercent = allocations.sumOf { it.second }
                for ((accountId, percent) in allocations) {
                    val alloc = item.amount * (percent / totalPercent)
                    ImmobilisationAllocationsTable.insert {
                        it[ImmobilisationAllocationsTable.immobilisationId] = newId
                        it[ImmobilisationAllocationsTable.virtualAccountId] = accountId
                        it[ImmobilisationAllocationsTable.percent] = percent
                        it[ImmobilisationAllocationsTable.amount] = alloc
                    }
                }
            }

            // Décaisser immédiatement si payé comptant: one payment per allocation, each debited
            // under its own payment id so that delete, deletePayment and update can reverse it.
            if (paidNow && allocations.isNotEmpty()) {
                // Uses the same proportional split as the allocations, so the cash payments
                // together equal item.amount.
                val totalPct = allocations.sumOf { it.second }
                for ((vaId, pct) in allocations) {
                    val amt = item.amount * pct / totalPct
                    // The payment row is inserted first so that its generated id can be passed to
                    // debit as the source id.
                    val payId = ImmobilisationPaymentsTable.insert {
                        it[ImmobilisationPaymentsTable.immobilisationId] = newId
                        it[virtualAccountId] = vaId
                        it[amount] = amt
                        it[date] = item.acquisitionDate
                        it[notes] = "Règlement comptant"
                        it[createdAt] = System.currentTimeMillis()
                    }[ImmobilisationPaymentsTable.id]
                    vaRepo.debit(vaId, amt, "IMMOBILISATION_PAYMENT", payId, "Acquisition — ${item.label}",
                        item.acquisitionDate, PcgMapping.FOURNISSEURS.number, PcgMapping.FOURNISSEURS.label)
                }
            }

            // Posted after the rows, using the newly generated id in the piece reference.
            postEngagementEntry(item, newId)
            newId
        }
    }

    override suspend fun update(item: Immobilisation) {
        // Applies the same single-account-to-100-percent conversion as insert.
        val allocations = item.virtualAccountId?.let { listOf(it to 100.0) } ?: emptyList()
        update(item, allocations)
    }

    override suspend fun update(item: Immobilisation, allocations: List<Pair<Int, Double>>) {
        // Only the new acquisitionDate is checked here, not the date stored before this update.
        checkNotLocked(item.acquisitionDate)
        newSuspendedTransaction(Dispatchers.IO) {
            // 1. Supprimer l'engagement et les allocations existants
            vaRepo.deleteBySource("IMMOBILISATION_ENGAGEMENT", item.id)
            // Old allocation rows are removed so that step 3 can rebuild them from scratch without
            // duplicates.
            ImmobilisationAllocationsTable.deleteWhere { immobilisationId eq item.id }

            // Read before the update in step 2, so oldItem.amount still holds the previous amount
            // that step 4 compares payments with. forUpdate locks the row for the rest of the
            // transaction, and a missing id gives null, which skips step 4.
            val oldItem = ImmobilisationsTable.selectAll()
                .where { ImmobilisationsTable.id eq item.id }
                .forUpdate()
                .singleOrNull()?.toImmobilisation()

            // 2. Mettre à jour (date modifiable)
            ImmobilisationsTable.update({ ImmobilisationsTable.id eq item.id }) {
                it[ImmobilisationsTable.label] = item.label
                it[ImmobilisationsTable.amount] = item.amount
                it[ImmobilisationsTable.acquisitionDate] = item.acquisitionDate
                it[dureeAnnees] = item.dureeAnnees
                // Unlike insert, the single-account column is set whenever exactly one allocation
                // is given, whether paid or not.
                it[ImmobilisationsTable.virtualAccountId] = allocations.singleOrNull()?.first
                it[ImmobilisationsTable.notes] = item.notes
            }

            // 3. Reconfigurer les allocations
            if (allocations.isNotEmpty()) {
                // Uses the same proportional split as insert, so the new amounts follow the
                // updated item.amount.
                val totalPercent = allocations.sumOf { it.second }
                for ((accountId, percent) in allocations) {
                    val alloc = item.amount * percent / totalPercent
                    ImmobilisationAllocationsTable.insert {
                        it[ImmobilisationAllocationsTable.immobilisationId] = item.id
                        it[ImmobilisationAllocationsTable.virtualAccountId] = accountId
                        it[ImmobilisationAllocationsTable.percent] = percent
                        it[ImmobilisationAllocationsTable.amount] = alloc
                    }
                }
            }

            // 4. Si un seul paiement couvrant l'ancien montant → le réaligner sur le nouveau montant et compte
            if (oldItem != null) {
                val existingPayments = ImmobilisationPaymentsTable.selectAll()
                    .where { ImmobilisationPaymentsTable.immobilisationId eq item.id }
                    .map { it.toPayment() }
                // Realignment happens only when exactly one payment exists, exactly one allocation
                // is requested, and that payment covered the old amount within 0.01. Partial or
                // multiple payments are left as they are.
                if (existingPayments.size == 1 && allocations.size == 1
                    && abs(existingPayments[0].amount - oldItem.amount) < 0.01) {
                    val p = existingPayments[0]
                    val newAccountId = allocations[0].first
                    // Example: an old amount of 1000.0 paid once from account 3, and a new amount
                    // of 1200.0 still on account 3. The 200.0 difference exceeds 0.01, so the old
                    // movement is removed, 1200.0 is debited again under the same payment id and
                    // date, and the row is rewritten. If neither the amount nor the account
                    // changed, nothing is done.
                    if (abs(p.amount - item.amount) > 0.01 || p.virtualAccountId != newAccountId) {
                        vaRepo.deleteBySource("IMMOBILISATION_PAYMENT", p.id)
                        vaRepo.debit(newAccountId, item.amount, "IMMOBILISATION_PAYMENT", p.id,
                            "Acquisition — ${item.label}", p.date,
                            PcgMapping.FOURNISSEURS.number, PcgMapping.FOURNISSEURS.label)
                        ImmobilisationPaymentsTable.update({ ImmobilisationPaymentsTable.id eq p.id }) {
                            it[ImmobilisationPaymentsTable.virtualAccountId] = newAccountId
                            it[ImmobilisationPaymentsTable.amount] = item.amount
                        }
                    }
                }
            }

            // 5. Réengager
            postEngagementEntry(item, item.id)
        }
    }

    /**
     * Checks the acquisition date and, when set, the disposal date. If the row is missing, these
     * checks are skipped and the cleanup below still runs.
     */
    override suspend fun delete(id: Int) {
        // Verrouillage exercice : l'immobilisation ne peut pas être supprimée si l'exercice d'acquisition est clôturé,
        // ni si l'exercice de sa cession (le cas échéant) l'est aussi.
        getById(id)?.let { existing ->
            checkNotLocked(existing.acquisitionDate)
            existing.disposalDate?.let { checkNotLocked(it) }
        }
        // 1. Supprimer mouvements VA via la source
        val paymentIds = dbQuery {
            ImmobilisationPaymentsTable.selectAll()
                .where { ImmobilisationPaymentsTable.immobilisationId eq id }
                .map { it[ImmobilisationPaymentsTable.id] }
        }
        for (pid in paymentIds) {
            vaRepo.deleteBySource("IMMOBILISATION_PAYMENT", pid)
        }
        // Engagement and disposal-proceeds movements are keyed by the asset id itself rather than
        // by a payment id.
        vaRepo.deleteBySource("IMMOBILISATION_ENGAGEMENT", id)
        vaRepo.deleteBySource("IMMOBILISATION_CESSION", id)
        // 2. Supprimer ÉCRITURE COMPTABLE de cession
        accountingRepo.deleteEntriesByPieceRef("IMMOBILISATION_DISPOSAL:$id")
        // 3. Supprimer données DB
        dbQuery {
            // Payments and allocations are removed before the asset row they point to through
            // immobilisationId.
            ImmobilisationPaymentsTable.deleteWhere { immobilisationId eq id }
            ImmobilisationAllocationsTable.deleteWhere { immobilisationId eq id }
            ImmobilisationsTable.deleteWhere { ImmobilisationsTable.id eq id }
        }
    }

    /**
     * Both bounds are inclusive. Each id goes through delete and so gets its own lock checks; an
     * exception on one id stops the loop, with the earlier ids already deleted.
     */
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val ids = dbQuery {
            ImmobilisationsTable.selectAll().where {
                (ImmobilisationsTable.acquisitionDate greaterEq startMs) and (ImmobilisationsTable.acquisitionDate lessEq endMs)
            }.map { it[ImmobilisationsTable.id] }
        }
        for (id in ids) { delete(id) }
    }

    // ─── Allocations ───

    override suspend fun getAllocationsByImmobilisationIds(ids: List<Int>): Map<Int, List<ImmobilisationAllocation>> = dbQuery {
        // An empty id list returns without querying. The left join keeps allocations whose
        // virtual-account row is missing and names them with an empty string, while ids without
        // any allocations are absent from the map rather than mapped to an empty list.
        if (ids.isEmpty()) emptyMap()
        else ImmobilisationAllocationsTable
            .join(VirtualAccountsTable, JoinType.LEFT, ImmobilisationAllocationsTable.virtualAccountId, VirtualAccountsTable.id)
            .selectAll()
            .where { ImmobilisationAllocationsTable.immobilisationId inList ids }
            .map { row ->
                ImmobilisationAllocation(
                    id = row[ImmobilisationAllocationsTable.id],
                    immobilisationId = row[ImmobilisationAllocationsTable.immobilisationId],
                    virtualAccountId = row[ImmobilisationAllocationsTable.virtualAccountId],
                    virtualAccountName = row.getOrNull(VirtualAccountsTable.name) ?: "",
                    percent = row[ImmobilisationAllocationsTable.percent],
                    amount = row[ImmobilisationAllocationsTable.amount]
                )
            }
            .groupBy { it.immobilisationId }
    }

    // ─── Cession ───

    override suspend fun dispose(
        id: Int,
        disposalDate: Long,
        disposalAmount: Double,
        destinationAccountId: Int?,
        importBatchId: Int?
    ) {
        // Verrouillage exercice : la cession ne peut pas être enregistrée si l'exercice contenant la date de cession est clôturé.
        checkNotLocked(disposalDate)
        // An unknown id returns silently after the lock check.
        val item = getById(id) ?: return
        // The same day is allowed; only strictly earlier dates are rejected.
        if (disposalDate < item.acquisitionDate) {
            throw IllegalStateException("La date de cession ne peut pas être antérieure à la date d'acquisition")
        }
        val updatedItem = item.copy(disposalDate = disposalDate)

        // ── Écriture comptable de sortie (PCG) ──
        val year = Calendar.getInstance().apply { timeInMillis = disposalDate }.get(Calendar.YEAR)
        val accDep = updatedItem.accumulatedDepreciationThroughYear(year)
        // Net book value never goes below zero: amount 1000.0 with accDep 400.0 gives 600.0, and
        // accDep 1100.0 gives 0.0.
        val vnc = (item.amount - accDep).coerceAtLeast(0.0)

        val lines = mutableListOf<JournalLine>()
        // Lines of 0.01 or less are skipped. With amount 1000.0 and accDep 400.0, the entry debits
        // 400.0 to accumulated depreciation and 600.0 to the book value of disposals, against a
        // 1000.0 credit to fixed assets.
        if (accDep > 0.01) {
            lines.add(JournalLine(
                accountNumber = PcgMapping.AMORTISSEMENTS_CUMULES.number,
                accountLabel = PcgMapping.AMORTISSEMENTS_CUMULES.label,
                debit = accDep, credit = 0.0,
                label = "Sortie — ${item.label}"
            ))
        }
        if (vnc > 0.01) {
            lines.add(JournalLine(
                accountNumber = PcgMapping.VALEUR_COMPTABLE_CESSIONS.number,
                accountLabel = PcgMapping.VALEUR_COMPTABLE_CESSIONS.label,
                debit = vnc, credit = 0.0,
                label = "Sortie — ${item.label}"
            ))
        }
        // The fixed-asset credit is always added, for the full acquisition amount.
        lines.add(JournalLine(
            accountNumber = PcgMapping.IMMOBILISATIONS_CORPORELLES.number,
            accountLabel = PcgMapping.IMMOBILISATIONS_CORPORELLES.label,
            debit = 0.0, credit = item.amount,
            label = "Sortie — ${item.label}"
        ))
        accountingRepo.recordEntry(
            journalCode = "OD",
            date = disposalDate,
            pieceRef = "IMMOBILISATION_DISPOSAL:$id",
            label = "Sortie immobilisation — ${item.label}",
            lines = lines
        )

        // ── Mouvement trésorerie ──
        if (disposalAmount > 0.01 && destinationAccountId != null) {
            // Proceeds are credited only when they exceed 0.01 and a destination account is given.
            // The movement uses the asset id as its source id, so delete and cancelDisposal can
            // remove it.
            val pcg = PcgMapping.PRODUITS_CESSIONS
            vaRepo.credit(destinationAccountId, disposalAmount, "IMMOBILISATION_CESSION", id,
                "Cession — ${item.label}", disposalDate, pcg.number, pcg.label)
        }

        // The disposal columns are written last, in their own transaction, after the journal entry
        // and the movement.
        dbQuery {
            ImmobilisationsTable.update({ ImmobilisationsTable.id eq id }) {
                it[ImmobilisationsTable.disposalDate] = disposalDate
                it[ImmobilisationsTable.disposalAmount] = disposalAmount
                it[ImmobilisationsTable.disposalImportBatchId] = importBatchId
            }
        }
    }

    override suspend fun cancelDisposal(id: Int) {
        newSuspendedTransaction(Dispatchers.IO) {
            // The early return covers both a missing row and a row with no disposal date, so
            // cancelling twice does nothing the second time.
            val existingDate = ImmobilisationsTable.selectAll()
                .where { ImmobilisationsTable.id eq id }
                .singleOrNull()?.get(ImmobilisationsTable.disposalDate) ?: return@newSuspendedTransaction
            // The lock is checked against the stored disposal date, not the acquisition date.
            checkNotLocked(existingDate)
            // Supprimer l'écriture comptable de cession
            accountingRepo.deleteEntriesByPieceRef("IMMOBILISATION_DISPOSAL:$id")
            vaRepo.deleteBySource("IMMOBILISATION_CESSION", id)
            // All three disposal columns are cleared, so the row reads as never disposed.
            ImmobilisationsTable.update({ ImmobilisationsTable.id eq id }) {
                it[ImmobilisationsTable.disposalDate] = null
                it[ImmobilisationsTable.disposalAmount] = null
                it[ImmobilisationsTable.disposalImportBatchId] = null
            }
        }
    }

    override suspend fun deleteByBatch(batchId: Int) {
        val createdIds = dbQuery {
            ImmobilisationsTable.selectAll()
                .where { ImmobilisationsTable.importBatchId eq batchId }
                .map { it[ImmobilisationsTable.id] }
        }
        // Assets created by the batch are deleted first, and the second query then runs on what
        // remains. An asset both created and disposed by this batch is therefore not cancelled a
        // second time.
        for (id in createdIds) { delete(id) }
        val disposedIds = dbQuery {
            ImmobilisationsTable.selectAll()
                .where { ImmobilisationsTable.disposalImportBatchId eq batchId }
                .map { it[ImmobilisationsTable.id] }
        }
        // Disposals recorded by this batch on assets from other batches are undone, and those
        // assets themselves are kept.
        for (id in disposedIds) { cancelDisposal(id) }
    }

    // ─── Paiements partiels ───

    override suspend fun getPayments(immobilisationId: Int): List<ImmobilisationPayment> = dbQuery {
        // The most recent payment comes first.
        ImmobilisationPaymentsTable.selectAll()
            .where { ImmobilisationPaymentsTable.immobilisationId eq immobilisationId }
            .orderBy(ImmobilisationPaymentsTable.date, SortOrder.DESC)
            .map { it.toPayment() }
    }

    override suspend fun getAllPayments(): List<ImmobilisationPayment> = dbQuery {
        ImmobilisationPaymentsTable.selectAll()
            .orderBy(ImmobilisationPaymentsTable.date, SortOrder.DESC)
            .map { it.toPayment() }
    }

    override suspend fun addPayment(payment: ImmobilisationPayment): Int {
        // A missing asset raises IllegalStateException before the lock check is reached.
        val item = dbQuery {
            ImmobilisationsTable.selectAll()
                .where { ImmobilisationsTable.id eq payment.immobilisationId }
                .singleOrNull()?.toImmobilisation()
        } ?: throw IllegalStateException("Immobilisation introuvable")

        // Verrouillage exercice : le règlement ne peut pas être ajouté si l'exercice contenant sa date est clôturé.
        checkNotLocked(payment.date)

        val totalPaid = dbQuery {
            ImmobilisationPaymentsTable.selectAll()
                .where { ImmobilisationPaymentsTable.immobilisationId eq payment.immobilisationId }
                .sumOf { it[ImmobilisationPaymentsTable.amount] }
        }
        // The amount still due is the acquisition amount minus all recorded payments, with 0.01 of
        // tolerance for rounding. With 1000.0 and 700.0 already paid, 300.005 passes, while 300.02
        // fails with the IllegalArgumentException raised by require.
        val remaining = item.amount - totalPaid
        require(payment.amount <= remaining + 0.01) {
            "Le règlement (${payment.amount}) dépasse le restant dû (${remaining})"
        }

        // Insertion and debit share one transaction block, and the new payment id becomes the
        // source id that deletePayment later uses.
        return newSuspendedTransaction(Dispatchers.IO) {
            val pid = ImmobilisationPaymentsTable.insert {
                it[immobilisationId] = payment.immobilisationId
                it[virtualAccountId] = payment.virtualAccountId
                it[amount] = payment.amount
                it[date] = payment.date
                it[notes] = payment.notes
                it[createdAt] = System.currentTimeMillis()
            }[ImmobilisationPaymentsTable.id]

            vaRepo.debit(payment.virtualAccountId, payment.amount, "IMMOBILISATION_PAYMENT",
                pid, "Acquisition — ${item.label}", payment.date,
                PcgMapping.FOURNISSEURS.number, PcgMapping.FOURNISSEURS.label)
            pid
        }
    }

    override suspend fun deletePayment(id: Int) {
        // The movement keyed by this payment id is removed first, then the payment row.
        vaRepo.deleteBySource("IMMOBILISATION_PAYMENT", id)
        dbQuery {
            ImmobilisationPaymentsTable.deleteWhere { ImmobilisationPaymentsTable.id eq id }
        }
    }

    // ─── Migration vers le modèle engagement ───

    override suspend fun migrateToEngagementIfNeeded(id: Int): Boolean {
        // Returns false when the engagement entry already exists or the asset is missing, so
        // repeated calls post nothing more.
        if (accountingRepo.hasEntryWithPieceRef("IMMOBILISATION_ENGAGEMENT:$id")) return false
        val item = dbQuery {
            ImmobilisationsTable.selectAll()
                .where { ImmobilisationsTable.id eq id }
                .singleOrNull()?.toImmobilisation()
        } ?: return false
        // Verrouillage exercice : la migration recrée l'écriture d'engagement datée à la date d'acquisition.
        checkNotLocked(item.acquisitionDate)

        // Existing allocations are read as account id and amount pairs, and these amounts become
        // payments below.
        val allocations = dbQuery {
            ImmobilisationAllocationsTable.selectAll()
                .where { ImmobilisationAllocationsTable.immobilisationId eq id }
                .map { it[ImmobilisationAllocationsTable.virtualAccountId] to it[ImmobilisationAllocationsTable.amount] }
        }
        // Without allocations, only the engagement entry is posted.
        if (allocations.isEmpty()) {
            postEngagementEntry(item, id)
            return true
        }

        // Movements recorded under source IMMOBILISATION for this asset are removed. The loop
        // below then replaces them with one payment and debit per allocation.
        vaRepo.deleteBySource("IMMOBILISATION", id)
        postEngagementEntry(item, id)

        newSuspendedTransaction(Dispatchers.IO) {
            for ((accountId, amount) in allocations) {
                // Each payment is dated at acquisition and debited under its own payment id, in
                // the same form as cash purchases in insert.
                val pid = ImmobilisationPaymentsTable.insert {
                    it[immobilisationId] = id
                    it[virtualAccountId] = accountId
                    it[ImmobilisationPaymentsTable.amount] = amount
                    it[date] = item.acquisitionDate
                    it[notes] = "Migration historique"
                    it[createdAt] = System.currentTimeMillis()
                }[ImmobilisationPaymentsTable.id]

                vaRepo.debit(accountId, amount, "IMMOBILISATION_PAYMENT",
                    pid, "Acquisition — ${item.label} (migration)", item.acquisitionDate,
                    PcgMapping.FOURNISSEURS.number, PcgMapping.FOURNISSEURS.label)
            }
        }
        return true
    }

    /**
     * Maps every column of an asset row into the model. It is used by getAll, getById, update,
     * addPayment and migrateToEngagementIfNeeded.
     */
    private fun ResultRow.toImmobilisation() = Immobilisation(
        id = this[ImmobilisationsTable.id],
        label = this[ImmobilisationsTable.label],
        amount = this[ImmobilisationsTable.amount],
        acquisitionDate = this[ImmobilisationsTable.acquisitionDate],
        dureeAnnees = this[ImmobilisationsTable.dureeAnnees],
        virtualAccountId = this[ImmobilisationsTable.virtualAccountId],
        notes = this[ImmobilisationsTable.notes],
        disposalDate = this[ImmobilisationsTable.disposalDate],
        disposalAmount = this[ImmobilisationsTable.disposalAmount],
        importBatchId = this[ImmobilisationsTable.importBatchId],
        disposalImportBatchId = this[ImmobilisationsTable.disposalImportBatchId],
        createdAt = this[ImmobilisationsTable.createdAt]
    )

    /**
     * Maps a payment row into the model. It is used by getPayments, getAllPayments and step 4 of
     * update.
     */
    private fun ResultRow.toPayment() = ImmobilisationPayment(
        id = this[ImmobilisationPaymentsTable.id],
        immobilisationId = this[ImmobilisationPaymentsTable.immobilisationId],
        virtualAccountId = this[ImmobilisationPaymentsTable.virtualAccountId],
        amount = this[ImmobilisationPaymentsTable.amount],
        date = this[ImmobilisationPaymentsTable.date],
        notes = this[ImmobilisationPaymentsTable.notes],
        createdAt = this[ImmobilisationPaymentsTable.createdAt]
    )

}
