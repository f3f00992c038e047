/*
 * Records shared expenses in the database through Exposed, splits each one across virtual accounts
 * by percentage, and posts the matching journal entries through the accounting repository.
 * Creating or updating an expense writes its row and its allocation rows, then calls
 * postEngagementEntry. Each payment, made at creation or later through addPayment, inserts a
 * payment row and debits a virtual account with FOURNISSEURS as the counterpart. Deletion runs in
 * reverse: payment movements, engagement and reclassification entries, CCA entries, attachments,
 * then the rows. insert, update, delete, addPayment and migrateToEngagementIfNeeded check dates
 * against the fiscal-year lock before they write.
 */
package repository

import accounting.PcgMapping
import db.table.ExpenseAllocationsTable
import db.table.GlobalExpensePaymentsTable
import db.table.GlobalExpensesTable
import db.table.VirtualAccountsTable
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import model.CrodDestination
import model.ExpenseAllocation
import model.GlobalExpense
import model.GlobalExpenseCategory
import model.GlobalExpensePayment
import model.JournalLine
import org.jetbrains.exposed.sql.JoinType
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

/**
 * Implémentation des charges globales.
 *
 * Chaque dépense est comptabilisée par une écriture d'engagement (charge / fournisseurs, ou
 * charge / FNP puis réclassement si la réception réelle tombe sur une autre année), répartie
 * sur des comptes virtuels, puis soldée par des règlements saisis via [addPayment].
 */
class GlobalExpenseRepositoryImpl(
    private val vaRepo: VirtualAccountRepository,
    private val attachmentRepo: AttachmentRepository,
    private val accountingRepo: AccountingRepository,
    private val fiscalYearRepo: FiscalYearRepository
) : GlobalExpenseRepository {

    /**
     * Runs the block in a suspended transaction on the IO dispatcher, because plain Exposed calls
     * need an open transaction. Helpers such as allocationsForExpense, toExpense and toPayment are
     * only called from inside one of these transactions or inside an explicit
     * newSuspendedTransaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /** Refuse toute opération datée dans un exercice clôturé et verrouillé. */
    private suspend fun checkNotLocked(dateMs: Long) {
        // The caller gets the IllegalStateException before anything is written. This holds because
        // insert, update, delete and addPayment run the check before they open their own write
        // transaction.
        if (fiscalYearRepo.isDateLocked(dateMs)) {
            throw IllegalStateException("Exercice clôturé et verrouillé : cette opération n'est plus modifiable.")
        }
    }

    /**
     * Checks both the expense date and the actual reception date. When dateReceptionReelle is
     * null, only expense.date decides.
     */
    private suspend fun checkNotLockedForExpense(expense: GlobalExpense) {
        checkNotLocked(expense.date)
        expense.dateReceptionReelle?.let { checkNotLocked(it) }
    }

    /**
     * Calendar.getInstance() uses the JVM's default time zone and locale. An instant near midnight
     * on 31 December can therefore fall into either year, depending on where the code runs.
     */
    private fun yearOf(ms: Long): Int {
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        return cal.get(Calendar.YEAR)
    }

    /**
     * Écritures d'engagement de la dépense.
     *
     * **Cas standard** (pas de date de réception réelle, ou même année que `expense.date`) —
     * charge 6X (débit) / FOURNISSEURS (crédit), à `expense.date`.
     *
     * **Réception réelle sur une autre année** — charge 6X (débit) / FOURNISSEURS_FNP (crédit)
     * à `dateReceptionReelle`, puis réclassement FOURNISSEURS_FNP (débit) / FOURNISSEURS (crédit)
     * à `expense.date`.
     *
     * L'engagement utilise la référence `GLOBAL_EXPENSE_ENGAGEMENT:<id>`, le réclassement
     * `GLOBAL_EXPENSE_FNP_RECLASS:<id>`.
     */
    private suspend fun postEngagementEntry(expense: GlobalExpense, id: Int) {
        // PcgMapping.forExpense picks the 6X charge account from the category. The same account is
        // debited in both branches below.
        val charge = PcgMapping.forExpense(expense.category)
        val receptionDate = expense.dateReceptionReelle
        // This is only true when a reception date exists and its calendar year differs from the
        // year of expense.date. Example: date 2024-01-15 with reception 2023-12-20 compares 2024
        // with 2023 and takes the FNP path. The same reception date with an expense date of
        // 2023-12-28 takes the standard path.
        val receptionApres = receptionDate != null && yearOf(receptionDate) != yearOf(expense.date)
        // Gives " — supplier", or an empty string when supplier is null, so the entry labels never
        // end with a bare dash.
        val fournisseurLabel = expense.supplier?.let { " — $it" }.orEmpty()

        // Standard case: one balanced entry, with the debit on the charge account and the credit
        // on FOURNISSEURS, both equal to expense.amount.
        if (!receptionApres) {
            accountingRepo.recordEntry(
                "AC",
                expense.date,
                "GLOBAL_EXPENSE_ENGAGEMENT:$id",
                "Engagement — ${expense.label}$fournisseurLabel",
                listOf(
                    JournalLine(
                        accountNumber = charge.number,
                        accountLabel = charge.label,
                        debit = expense.amount,
                        credit = 0.0,
                        label = expense.label,
                        auxLabel = expense.supplier
                    ),
                    JournalLine(
                        accountNumber = PcgMapping.FOURNISSEURS.number,
                        accountLabel = PcgMapping.FOURNISSEURS.label,
                        debit = 0.0,
                        credit = expense.amount,
                        label = expense.label,
                        auxLabel = expense.supplier
                    )
                )
            )
            // Returning here keeps the standard case from also posting the FNP entry and the
            // reclassification entry.
            return
        }

        // Charge à payer : charge 6X / FOURNISSEURS_FNP, à la date de réception réelle.
        accountingRepo.recordEntry(
            "AC",
            receptionDate!!,
            "GLOBAL_EXPENSE_ENGAGEMENT:$id",
            "Charge à payer (FNP) — ${expense.label}$fournisseurLabel",
            listOf(
                JournalLine(
                    accountNumber = charge.number,
                    accountLabel = charge.label,
                    debit = expense.amount,
                    credit = 0.0,
                    label = expense.label,
                    auxLabel = expense.supplier
                ),
                JournalLine(
                    accountNumber = PcgMapping.FOURNISSEURS_FNP.number,
                    accountLabel = PcgMapping.FOURNISSEURS_FNP.label,
                    debit = 0.0,
                    credit = expense.amount,
                    label = expense.label,
                    auxLabel = expense.supplier
                )
            )
        )

        // Réclassement FNP → Fournisseurs, à la date de la dépense.
        accountingRepo.recordEntry(
            "AC",
            expense.date,
            "GLOBAL_EXPENSE_FNP_RECLASS:$id",
            "Réception facture — ${expense.label}$fournisseurLabel",
            listOf(
                JournalLine(
                    accountNumber = PcgMapping.FOURNISSEURS_FNP.number,
                    accountLabel = PcgMapping.FOURNISSEURS_FNP.label,
                    debit = expense.amount,
                    credit = 0.0,
                    label = expense.label,
                    auxLabel = expense.supplier
                ),
                JournalLine(
                    accountNumber = PcgMapping.FOURNISSEURS.number,
                    accountLabel = PcgMapping.FOURNISSEURS.label,
                    debit = 0.0,
                    credit = expense.amount,
                    label = expense.label,
                    auxLabel = expense.supplier
                )
            )
        )
    }

    /** Supprime les mouvements d'engagement des comptes virtuels et l'écriture de réclassement FNP. */
    private suspend fun reverseEngagementEntries(id: Int) {
        // update calls this before postEngagementEntry, so the re-posted entries replace the old
        // ones rather than being added next to them.
        vaRepo.deleteBySource("GLOBAL_EXPENSE_ENGAGEMENT", id)
        // deleteBySource also removes the engagement entry, which carries the same piece reference
        // GLOBAL_EXPENSE_ENGAGEMENT:<id>; the reclassification entry has its own.
        accountingRepo.deleteEntriesByPieceRef("GLOBAL_EXPENSE_FNP_RECLASS:$id")
    }

    /**
     * Supprime les écritures CCA (et leur extourne) de l'année de la dépense, après avoir
     * vérifié que leur date n'est pas dans un exercice verrouillé.
     */
    private suspend fun reverseCcaEntries(expense: GlobalExpense, id: Int) {
        // The CCA keys depend on the year of expense.date. For this reason update passes the
        // expense as it was before the rewrite, so that an expense moved to another year still
        // finds its old keys.
        val year = yearOf(expense.date)
        listOf(
            "GLOBAL_EXPENSE_CCA:$id:$year",
            "GLOBAL_EXPENSE_CCA_REVERSAL:$id:$year"
        ).forEach { fileKey ->
            if (accountingRepo.hasEntryWithPieceRef(fileKey)) {
                // Checks the date stored on the entry itself, not the expense's dates.
                accountingRepo.getEntryDateByPieceRef(fileKey)?.let { checkNotLocked(it) }  // vérif exercice clôturé avant de supprimer
                // A key with no entry is skipped, so an expense without CCA entries passes through
                // untouched.
                accountingRepo.deleteEntriesByPieceRef(fileKey)
            }
        }
    }

    /**
     * Newest first by expense date. No allocations are loaded here.
     */
    override suspend fun getAll(): List<GlobalExpense> = dbQuery {
        GlobalExpensesTable
            .selectAll()
            .orderBy(GlobalExpensesTable.date, SortOrder.DESC)
            .map { it.toExpense() }
    }

    /**
     * Reads the expenses and all their allocations in one transaction, which allocationsForExpense
     * needs. It issues one extra query per expense.
     */
    override suspend fun getAllWithAllocations(): List<Pair<GlobalExpense, List<ExpenseAllocation>>> = dbQuery {
        val expenses = GlobalExpensesTable
            .selectAll()
            .orderBy(GlobalExpensesTable.date, SortOrder.DESC)
            .map { it.toExpense() }
        // Keeps the date-descending order. The left join in allocationsForExpense keeps an
        // allocation whose virtual account row is missing and gives it an empty name.
        expenses.map { it to allocationsForExpense(it.id) }
    }

    /**
     * Each allocation is a pair of virtual account id and percentage. The percentages are
     * normalised by their sum, so they do not have to add up to 100.
     */
    override suspend fun insert(
        expense: GlobalExpense,
        allocations: List<Pair<Int, Double>>,
        paidNow: Boolean
    ): Int {
        val totalPct = allocations.sumOf { it.second }
        // An empty list sums to 0 and is rejected here, as is a negative total, before any lock
        // check or write.
        require(totalPct > 0) { "La somme des pourcentages de répartition doit être positive" }
        // The lock check runs outside the transaction, so a locked date throws before any row is
        // inserted.
        checkNotLockedForExpense(expense)
        return newSuspendedTransaction(Dispatchers.IO) {
            // The generated id is needed for the allocation rows, the journal piece references and
            // the payment rows.
            val id = GlobalExpensesTable.insert {
                it[GlobalExpensesTable.label] = expense.label
                it[GlobalExpensesTable.supplier] = expense.supplier
                it[GlobalExpensesTable.amount] = expense.amount
                it[GlobalExpensesTable.date] = expense.date
                it[GlobalExpensesTable.category] = expense.category.name
                it[GlobalExpensesTable.destinationOverride] = expense.destinationOverride?.name
                it[GlobalExpensesTable.dateReceptionReelle] = expense.dateReceptionReelle
                it[GlobalExpensesTable.periodeCouverteDebutMois] = expense.periodeCouverteDebutMois
                it[GlobalExpensesTable.periodeCouverteDureeMois] = expense.periodeCouverteDureeMois
                it[GlobalExpensesTable.importBatchId] = expense.importBatchId
                it[GlobalExpensesTable.notes] = expense.notes
                // createdAt is only set here. update never touches it, and it never touches
                // importBatchId either.
                it[GlobalExpensesTable.createdAt] = System.currentTimeMillis()
            } get GlobalExpensesTable.id

            for ((accountId, pct) in allocations) {
                // Example: amount 300 with allocations (1, 50) and (2, 100) gives totalPct 150,
                // which yields 100 for account 1 and 200 for account 2. The stored percent stays
                // the raw 50 or 100, not the normalised share.
                val eurAmount = expense.amount * pct / totalPct
                ExpenseAllocationsTable.insert {
                    it[ExpenseAllocationsTable.expenseId] = id
                    it[ExpenseAllocationsTable.virtualAccountId] = accountId
                    it[ExpenseAllocationsTable.percent] = pct
                    it[ExpenseAllocationsTable.amount] = eurAmount
                }
            }

            // Comptabilisation de l'engagement.
            postEngagementEntry(expense, id)

            // Paiement immédiat : un règlement par compte d'affectation, au prorata des pourcentages.
            if (paidNow) {
                for ((accountId, pct) in allocations) {
                    // Uses the same proration as the allocations, so the payments add up to
                    // expense.amount up to floating-point rounding. A later addPayment then finds
                    // almost nothing left to pay.
                    val paidAmount = expense.amount * pct / totalPct
                    // The payment id becomes the sourceId of the debit, which lets deletePayment
                    // and delete remove that exact movement.
                    val paymentId = GlobalExpensePaymentsTable.insert {
                        it[GlobalExpensePaymentsTable.expenseId] = id
                        it[GlobalExpensePaymentsTable.virtualAccountId] = accountId
                        it[GlobalExpensePaymentsTable.amount] = paidAmount
                        it[GlobalExpensePaymentsTable.date] = expense.date
                        it[GlobalExpensePaymentsTable.createdAt] = System.currentTimeMillis()
                    } get GlobalExpensePaymentsTable.id
                    // The counterpart is FOURNISSEURS, which clears the credit that
                    // postEngagementEntry posted on the same account.
                    vaRepo.debit(
                        accountId = accountId,
                        amount = paidAmount,
                        sourceType = "GLOBAL_EXPENSE_PAYMENT",
                        sourceId = paymentId,
                        label = expense.label + (expense.supplier?.let { " — $it" }.orEmpty()),
                        date = expense.date,
                        pcgAccountNumber = PcgMapping.FOURNISSEURS.number,
                        pcgAccountLabel = PcgMapping.FOURNISSEURS.label
                    )
                }
            }

            // Returns the new expense id as the result of the transaction block.
            id
        }
    }

    /**
     * The order is fixed: reverse the engagement, read the old row, reverse the old CCA entries,
     * rebuild the allocations, adjust a single full payment, then post the engagement again from
     * the new values.
     */
    override suspend fun update(expense: GlobalExpense, allocations: List<Pair<Int, Double>>) {
        val totalPct = allocations.sumOf { it.second }
        // Same rules as insert: an empty or non-positive percentage total throws before anything
        // else. Only the new expense's dates are lock-checked here.
        require(totalPct > 0) { "La somme des pourcentages de répartition doit être positive" }
        checkNotLockedForExpense(expense)
        newSuspendedTransaction(Dispatchers.IO) {
            // Annule l'engagement et les CCA avant de réécrire la dépense.
            reverseEngagementEntries(expense.id)
            // The row is read after reverseEngagementEntries but before the update below, so
            // oldExpense still holds the previous date and amount. forUpdate locks the row for the
            // rest of the transaction.
            val oldExpense = GlobalExpensesTable
                .selectAll()
                .where { GlobalExpensesTable.id eq expense.id }
                .forUpdate()
                .singleOrNull()
                ?.toExpense()
            // The CCA reversal needs the old year, so it only runs when the old row was found.
            if (oldExpense != null) reverseCcaEntries(oldExpense, expense.id)
            // The old allocation rows are deleted and inserted again, so their ids change on every
            // update.
            ExpenseAllocationsTable.deleteWhere { ExpenseAllocationsTable.expenseId eq expense.id }
            // importBatchId and createdAt are left as they were.
            GlobalExpensesTable.update({ GlobalExpensesTable.id eq expense.id }) {
                it[GlobalExpensesTable.label] = expense.label
                it[GlobalExpensesTable.supplier] = expense.supplier
                it[GlobalExpensesTable.amount] = expense.amount
                it[GlobalExpensesTable.date] = expense.date
                it[GlobalExpensesTable.category] = expense.category.name
                it[GlobalExpensesTable.destinationOverride] = expense.destinationOverride?.name
                it[GlobalExpensesTable.dateReceptionReelle] = expense.dateReceptionReelle
                it[GlobalExpensesTable.periodeCouverteDebutMois] = expense.periodeCouverteDebutMois
                it[GlobalExpensesTable.periodeCouverteDureeMois] = expense.periodeCouverteDureeMois
                it[GlobalExpensesTable.notes] = expense.notes
            }
            for ((accountId, pct) in allocations) {
                // Same proration as in insert, applied to the new amount.
                val eurAmount = expense.amount * pct / totalPct
                ExpenseAllocationsTable.insert {
                    it[ExpenseAllocationsTable.expenseId] = expense.id
                    it[ExpenseAllocationsTable.virtualAccountId] = accountId
                    it[ExpenseAllocationsTable.percent] = pct
                    it[ExpenseAllocationsTable.amount] = eurAmount
                }
            }

            // Règlement unique couvrant toute l'ancienne dépense : mis à l'échelle du nouveau
            // montant et re-routé si le compte d'affectation change.
            if (oldExpense != null) {
                // Only the existing payment rows are read here. Their virtual-account movements
                // are only touched in the single-payment case below.
                val existingPayments = GlobalExpensePaymentsTable
                    .selectAll()
                    .where { GlobalExpensePaymentsTable.expenseId eq expense.id }
                    .map { it.toPayment() }
                // Adjusts the payment only when there is exactly one payment and one allocation,
                // and that payment covered the old amount within 0.01. Example: old amount 120
                // with a single payment of 120 qualifies. Old amount 120 with a payment of 60, or
                // with two payments, leaves every payment as it is.
                if (existingPayments.size == 1 && allocations.size == 1 && abs(existingPayments[0].amount - oldExpense.amount) < 0.01) {
                    val payment = existingPayments[0]
                    val newAccountId = allocations[0].first
                    // Nothing is rewritten when the amount moves by 0.01 or less and the account
                    // stays the same.
                    if (abs(payment.amount - expense.amount) > 0.01 || payment.virtualAccountId != newAccountId) {
                        // The old movement is removed and a new debit is written under the same
                        // payment id. The new debit carries the new amount and account but keeps
                        // the payment's original date.
                        vaRepo.deleteBySource("GLOBAL_EXPENSE_PAYMENT", payment.id)
                        vaRepo.debit(
                            accountId = newAccountId,
                            amount = expense.amount,
                            sourceType = "GLOBAL_EXPENSE_PAYMENT",
                            sourceId = payment.id,
                            label = expense.label + (expense.supplier?.let { " — $it" }.orEmpty()),
                            date = payment.date,
                            pcgAccountNumber = PcgMapping.FOURNISSEURS.number,
                            pcgAccountLabel = PcgMapping.FOURNISSEURS.label
                        )
                        // Brings the payment row in line with the new debit so the two do not
                        // diverge.
                        GlobalExpensePaymentsTable.update({ GlobalExpensePaymentsTable.id eq payment.id }) {
                            it[GlobalExpensePaymentsTable.virtualAccountId] = newAccountId
                            it[GlobalExpensePaymentsTable.amount] = expense.amount
                        }
                    }
                }
            }

            // Posted last, from the new values, so the new date and the new reception date decide
            // between the standard path and the FNP path.
            postEngagementEntry(expense, expense.id)
        }
    }

    /**
     * Each step runs in its own transaction. Payment movements are removed first, then the journal
     * and CCA entries, then the attachments, and the rows last.
     */
    override suspend fun delete(id: Int) {
        // Garde-fou exercice clôturé : ni la date de la dépense ni sa date de réception
        // réelle ne doivent tomber dans un exercice verrouillé.
        val expense = dbQuery {
            GlobalExpensesTable
                .selectAll()
                .where { GlobalExpensesTable.id eq id }
                .singleOrNull()
                ?.toExpense()
        }
        // With no row there are no dates to check, so the lock check is skipped.
        if (expense != null) checkNotLockedForExpense(expense)
        // Annule d'abord les règlements, puis l'engagement.
        dbQuery { GlobalExpensePaymentsTable.selectAll().where { GlobalExpensePaymentsTable.expenseId eq id }.map { it[GlobalExpensePaymentsTable.id] } }
            .forEach { vaRepo.deleteBySource("GLOBAL_EXPENSE_PAYMENT", it) }
        // Runs even when the expense row is missing, clearing the entries keyed by this id.
        reverseEngagementEntries(id)
        // The CCA keys need the expense's year, so this step only runs with a row.
        if (expense != null) reverseCcaEntries(expense, id)
        // Supprime les pièces jointes avant la dépense.
        attachmentRepo.deleteForSource("GLOBAL_EXPENSE", id)
        // Deletes the dependent rows and then the expense in one final transaction.
        dbQuery {
            // The result is discarded. The query only takes a row lock before the deletes below.
            GlobalExpensesTable.selectAll()
                .where { GlobalExpensesTable.id eq id }
                .forUpdate()
                .singleOrNull()
            // Payment and allocation rows are deleted before the expense row they point to.
            GlobalExpensePaymentsTable.deleteWhere { GlobalExpensePaymentsTable.expenseId eq id }
            ExpenseAllocationsTable.deleteWhere { ExpenseAllocationsTable.expenseId eq id }
            GlobalExpensesTable.deleteWhere { GlobalExpensesTable.id eq id }
        }
    }

    /**
     * Deletes through delete, one expense at a time, so each one gets its own lock check and
     * ledger cleanup.
     */
    override suspend fun deleteByBatch(batchId: Int) {
        val ids = dbQuery {
            GlobalExpensesTable.selectAll()
                .where { GlobalExpensesTable.importBatchId eq batchId }
                .map { it[GlobalExpensesTable.id] }
        }
        // If one expense throws, for example on a locked year, the loop stops and the expenses
        // deleted before it stay deleted.
        ids.forEach { delete(it) }
    }

    override suspend fun deleteAll() {
        // Covers every date from 0 up to Long.MAX_VALUE and goes through delete for each expense.
        deleteByDateRange(0L, Long.MAX_VALUE)
    }

    /**
     * Both bounds are inclusive and computed in the default time zone: 1 January 00:00:00.000 to
     * 31 December 23:59:59.999 of the given year. The result has no explicit order.
     */
    override suspend fun getByYear(year: Int): List<GlobalExpense> = dbQuery {
        val cal = Calendar.getInstance().apply {
            set(year, Calendar.JANUARY, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0)
        }
        val start = cal.timeInMillis
        // Milliseconds are set separately because Calendar.set with year through second does not
        // reset them.
        cal.set(year, Calendar.DECEMBER, 31, 23, 59, 59); cal.set(Calendar.MILLISECOND, 999)
        val end = cal.timeInMillis
        GlobalExpensesTable.selectAll()
            .where { (GlobalExpensesTable.date greaterEq start) and (GlobalExpensesTable.date lessEq end) }
            .map { it.toExpense() }
    }

    /**
     * Both bounds are inclusive. Each matching expense is deleted through delete, with the same
     * stopping behaviour as deleteByBatch.
     */
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val ids = dbQuery {
            GlobalExpensesTable.selectAll()
                .where { (GlobalExpensesTable.date greaterEq startMs) and (GlobalExpensesTable.date lessEq endMs) }
                .map { it[GlobalExpensesTable.id] }
        }
        ids.forEach { delete(it) }
    }

    /**
     * Returns one expense's payments, newest first.
     */
    override suspend fun getPayments(expenseId: Int): List<GlobalExpensePayment> = dbQuery {
        GlobalExpensePaymentsTable
            .selectAll()
            .where { GlobalExpensePaymentsTable.expenseId eq expenseId }
            .orderBy(GlobalExpensePaymentsTable.date, SortOrder.DESC)
            .map { it.toPayment() }
    }

    /**
     * Returns all payments across expenses, newest first.
     */
    override suspend fun getAllPayments(): List<GlobalExpensePayment> = dbQuery {
        GlobalExpensePaymentsTable
            .selectAll()
            .orderBy(GlobalExpensePaymentsTable.date, SortOrder.DESC)
            .map { it.toPayment() }
    }

    /**
     * Adds a partial or full payment on an existing expense. Throws IllegalStateException when the
     * expense does not exist or the payment date is locked, and IllegalArgumentException when the
     * payment exceeds the amount still due.
     */
    override suspend fun addPayment(payment: GlobalExpensePayment): Int {
        val expense = dbQuery {
            GlobalExpensesTable.selectAll().where { GlobalExpensesTable.id eq payment.expenseId }.singleOrNull()?.toExpense()
        } ?: error("Dépense introuvable")
        // Only the payment date is checked here, not the expense's dates.
        checkNotLocked(payment.date)  // Garde-fou exercice clôturé
        // Sums the earlier payments. With no payments, sumOf returns 0.0.
        val alreadyPaid = dbQuery {
            GlobalExpensePaymentsTable.selectAll().where { GlobalExpensePaymentsTable.expenseId eq payment.expenseId }
                .sumOf { it[GlobalExpensePaymentsTable.amount] }
        }
        // Allows 0.01 of tolerance for rounding. Example: amount 100 with 60 already paid accepts
        // up to 40.01 and rejects 40.02.
        require(payment.amount <= expense.amount - alreadyPaid + 0.01) {
            "Le règlement (${payment.amount}) dépasse le restant dû (${expense.amount - alreadyPaid})"
        }
        // The payment row and its virtual-account debit are written in the same transaction. The
        // amount still due was computed in an earlier, separate transaction.
        return newSuspendedTransaction(Dispatchers.IO) {
            val id = GlobalExpensePaymentsTable.insert {
                it[GlobalExpensePaymentsTable.expenseId] = payment.expenseId
                it[GlobalExpensePaymentsTable.virtualAccountId] = payment.virtualAccountId
                it[GlobalExpensePaymentsTable.amount] = payment.amount
                it[GlobalExpensePaymentsTable.date] = payment.date
                it[GlobalExpensePaymentsTable.notes] = payment.notes
                it[GlobalExpensePaymentsTable.createdAt] = System.currentTimeMillis()
            } get GlobalExpensePaymentsTable.id
            // Débit du compte virtuel, contrepartie Fournisseurs.
            vaRepo.debit(
                accountId = payment.virtualAccountId,
                amount = payment.amount,
                sourceType = "GLOBAL_EXPENSE_PAYMENT",
                sourceId = id,
                label = expense.label + (expense.supplier?.let { " — $it" }.orEmpty()),
                date = payment.date,
                pcgAccountNumber = PcgMapping.FOURNISSEURS.number,
                pcgAccountLabel = PcgMapping.FOURNISSEURS.label
            )
            // Returns the new payment id, which is also the sourceId of the debit.
            id
        }
    }

    override suspend fun deletePayment(id: Int) {
        // The movement is removed by the sourceId used when the payment was debited, and only then
        // is the payment row deleted.
        vaRepo.deleteBySource("GLOBAL_EXPENSE_PAYMENT", id)
        dbQuery { GlobalExpensePaymentsTable.deleteWhere { GlobalExpensePaymentsTable.id eq id } }
    }

    /**
     * Converts an expense whose allocations were booked as direct movements under the source
     * "GLOBAL_EXPENSE" into an engagement plus one payment per allocation. Returns false when the
     * expense was already converted or does not exist, and true after posting.
     */
    override suspend fun migrateToEngagementIfNeeded(id: Int): Boolean {
        // Déjà migrée : l'écriture d'engagement existe.
        if (accountingRepo.hasEntryWithPieceRef("GLOBAL_EXPENSE_ENGAGEMENT:$id")) return false
        val expense = dbQuery { GlobalExpensesTable.selectAll().where { GlobalExpensesTable.id eq id }.singleOrNull()?.toExpense() } ?: return false
        // Only expense.date is checked here, not the reception date.
        checkNotLocked(expense.date)
        val allocations = dbQuery { allocationsForExpense(id) }
        // With no allocations there are no movements to convert, so only the engagement is posted.
        if (allocations.isEmpty()) { postEngagementEntry(expense, id); return true }

        // Supprime les anciens mouvements directs de la dépense sur les comptes virtuels.
        vaRepo.deleteBySource("GLOBAL_EXPENSE", id)

        // Comptabilise l'engagement.
        postEngagementEntry(expense, id)

        // Recrée chaque affectation historique sous forme de règlement.
        newSuspendedTransaction(Dispatchers.IO) {
            // Each stored allocation amount becomes a payment dated expense.date. Total payments
            // therefore equal the sum of the historical allocations.
            allocations.forEach { allocation ->
                val paymentId = GlobalExpensePaymentsTable.insert {
                    it[GlobalExpensePaymentsTable.expenseId] = id
                    it[GlobalExpensePaymentsTable.virtualAccountId] = allocation.virtualAccountId
                    it[GlobalExpensePaymentsTable.amount] = allocation.amount
                    it[GlobalExpensePaymentsTable.date] = expense.date
                    it[GlobalExpensePaymentsTable.createdAt] = System.currentTimeMillis()
                } get GlobalExpensePaymentsTable.id
                vaRepo.debit(
                    accountId = allocation.virtualAccountId,
                    amount = allocation.amount,
                    sourceType = "GLOBAL_EXPENSE_PAYMENT",
                    sourceId = paymentId,
                    label = expense.label + (expense.supplier?.let { " — $it" }.orEmpty()),
                    date = expense.date,
                    pcgAccountNumber = PcgMapping.FOURNISSEURS.number,
                    pcgAccountLabel = PcgMapping.FOURNISSEURS.label
                )
            }
        }
        // Reached after the engagement and every payment have been written.
        return true
    }

    // ── Helpers privés ────────────────────────────────────────────────────────

    private fun allocationsForExpense(expenseId: Int): List<ExpenseAllocation> =
        ExpenseAllocationsTable
            .join(VirtualAccountsTable, JoinType.LEFT, ExpenseAllocationsTable.virtualAccountId, VirtualAccountsTable.id)
            .selectAll()
            .where { ExpenseAllocationsTable.expenseId eq expenseId }
            .map { row ->
                ExpenseAllocation(
                    id               = row[ExpenseAllocationsTable.id],
                    expenseId        = row[ExpenseAllocationsTable.expenseId],
                    virtualAccountId = row[ExpenseAllocationsTable.virtualAccountId],
                    virtualAccountName = row.getOrNull(VirtualAccountsTable.name) ?: "",
                    percent          = row[ExpenseAllocationsTable.percent],
                    amount           = row[ExpenseAllocationsTable.amount]
                )
            }

    /**
     * An unknown category name falls back to OTHER and an unknown destination override becomes
     * null, so unexpected stored values do not make reads fail.
     */
    private fun ResultRow.toExpense() = GlobalExpense(
        id                    = this[GlobalExpensesTable.id],
        label                 = this[GlobalExpensesTable.label],
        supplier              = this[GlobalExpensesTable.supplier],
        amount                = this[GlobalExpensesTable.amount],
        date                  = this[GlobalExpensesTable.date],
        category              = runCatching { GlobalExpenseCategory.valueOf(this[GlobalExpensesTable.category]) }
            .getOrDefault(GlobalExpenseCategory.OTHER),
        destinationOverride   = this[GlobalExpensesTable.destinationOverride]
            ?.let { runCatching { CrodDestination.valueOf(it) }.getOrNull() },
        dateReceptionReelle   = this[GlobalExpensesTable.dateReceptionReelle],
        periodeCouverteDebutMois = this[GlobalExpensesTable.periodeCouverteDebutMois],
        periodeCouverteDureeMois = this[GlobalExpensesTable.periodeCouverteDureeMois],
        importBatchId         = this[GlobalExpensesTable.importBatchId],
        notes                 = this[GlobalExpensesTable.notes],
        createdAt             = this[GlobalExpensesTable.createdAt]
    )

    /**
     * Maps a payment row field by field. It is used by the payment getters and by update.
     */
    private fun ResultRow.toPayment() = GlobalExpensePayment(
        id               = this[GlobalExpensePaymentsTable.id],
        expenseId        = this[GlobalExpensePaymentsTable.expenseId],
        virtualAccountId = this[GlobalExpensePaymentsTable.virtualAccountId],
        amount           = this[GlobalExpensePaymentsTable.amount],
        date             = this[GlobalExpensePaymentsTable.date],
        notes            = this[GlobalExpensePaymentsTable.notes],
        createdAt        = this[GlobalExpensePaymentsTable.createdAt]
    )
}
