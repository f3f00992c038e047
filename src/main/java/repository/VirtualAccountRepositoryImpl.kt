/*
 * Stores virtual accounts and their credit and debit transactions, and pairs each transaction with
 * a two-line double-entry journal entry kept by the accounting repository. Every write first
 * checks the fiscal-year lock for the operation date and only then opens its database transaction.
 * Credit and debit both go through insertTransaction, which inserts the row, asks
 * recordJournalEntry for an entry against the bank side, and stores the returned entry id on the
 * row. Transactions, journal entries and bank statement lines for one source share the piece
 * reference "sourceType:sourceId", and deletions use it. Balances are never stored; they are
 * summed from the transactions on each read.
 */
package repository

import accounting.PcgAccount
import accounting.PcgMapping
import db.table.GlobalExpensesTable
import db.table.LoanRepaymentsTable
import db.table.LoansTable
import db.table.VirtualAccountsTable
import db.table.VirtualTransactionsTable
import kotlinx.coroutines.Dispatchers
import model.GlobalExpenseCategory
import model.JournalLine
import model.LoanDirection
import model.TransactionDirection
import model.VirtualAccount
import model.VirtualAccountType
import model.VirtualTransaction
import org.jetbrains.exposed.sql.JoinType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greaterEq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

/**
 * accountingRepo records and removes journal entries, fiscalYearRepo answers the lock checks,
 * bankAccountRepo supplies the bank side of each entry, and bankStatementLineRepo removes
 * statement lines tied to deleted transactions or sources.
 */
class VirtualAccountRepositoryImpl(
    private val accountingRepo: AccountingRepository,
    private val fiscalYearRepo: FiscalYearRepository,
    private val bankAccountRepo: BankAccountRepository,
    private val bankStatementLineRepo: BankStatementLineRepository
) : VirtualAccountRepository {

    /**
     * Callers run this before opening their write transaction, so a locked date aborts the
     * operation before anything is written.
     */
    private suspend fun checkNotLocked(date: Long) {
        if (fiscalYearRepo.isDateLocked(date))
            throw IllegalStateException("Exercice clôturé et verrouillé : cette opération n'est plus modifiable.")
    }

    /**
     * All reads go through this wrapper because Exposed table access must run inside a
     * transaction; here it runs on the IO dispatcher.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Rows are ordered by type first, then by name. toAccount runs a separate balance query for
     * each row, so cost grows with the number of accounts.
     */
    override suspend fun getAll(): List<VirtualAccount> = dbQuery {
        VirtualAccountsTable.selectAll()
            .orderBy(VirtualAccountsTable.type)
            .orderBy(VirtualAccountsTable.name)
            .map { it.toAccount() }
    }

    /**
     * The type column holds the enum name, so the filter compares against type.name.
     */
    override suspend fun getByType(type: VirtualAccountType): List<VirtualAccount> = dbQuery {
        VirtualAccountsTable.selectAll()
            .where { VirtualAccountsTable.type eq type.name }
            .orderBy(VirtualAccountsTable.name)
            .map { it.toAccount() }
    }

    /**
     * The lookup uses forUpdate, so concurrent callers wait on an existing row's lock. An existing
     * account is returned as stored, and the name argument is used only when a new row is created.
     */
    override suspend fun getOrCreate(type: VirtualAccountType, categoryKey: String, name: String): VirtualAccount = dbQuery {
        val existing = VirtualAccountsTable.selectAll()
            .where { (VirtualAccountsTable.type eq type.name) and (VirtualAccountsTable.categoryKey eq categoryKey) }
            .forUpdate()
            .singleOrNull()
        if (existing != null) {
            existing.toAccount()
        } else {
            val id = VirtualAccountsTable.insert {
                it[VirtualAccountsTable.name] = name
                it[VirtualAccountsTable.type] = type.name
                it[VirtualAccountsTable.categoryKey] = categoryKey
                it[VirtualAccountsTable.createdAt] = System.currentTimeMillis()
            }[VirtualAccountsTable.id]
            VirtualAccount(id, name, type, categoryKey)
        }
    }

    /**
     * A credit records the bank account on the debit line and the virtual account's PCG account on
     * the credit line of the journal entry. It returns the new transaction id.
     */
    override suspend fun credit(
        accountId: Int, amount: Double, sourceType: String, sourceId: Int,
        label: String, date: Long, pcgAccountNumber: String?, pcgAccountLabel: String?
    ): Int =
        insertTransaction(accountId, amount, TransactionDirection.CREDIT, sourceType, sourceId, label, date, pcgAccountNumber, pcgAccountLabel)

    /**
     * A debit mirrors credit: the virtual account's PCG account is debited and the bank account is
     * credited.
     */
    override suspend fun debit(
        accountId: Int, amount: Double, sourceType: String, sourceId: Int,
        label: String, date: Long, pcgAccountNumber: String?, pcgAccountLabel: String?
    ): Int =
        insertTransaction(accountId, amount, TransactionDirection.DEBIT, sourceType, sourceId, label, date, pcgAccountNumber, pcgAccountLabel)

    /**
     * Insère la transaction + l'écriture comptable dans une même transaction
     * et lie les deux via journal_entry_id.
     */
    private suspend fun insertTransaction(
        accountId: Int, amount: Double, direction: TransactionDirection,
        sourceType: String, sourceId: Int, label: String, date: Long,
        pcgAccountNumber: String?, pcgAccountLabel: String?
    ): Int {
        checkNotLocked(date)
        return newSuspendedTransaction(Dispatchers.IO) {
            val txId = VirtualTransactionsTable.insert {
                it[VirtualTransactionsTable.accountId] = accountId
                it[VirtualTransactionsTable.amount] = amount
                it[VirtualTransactionsTable.direction] = direction.name
                it[VirtualTransactionsTable.sourceType] = sourceType
                it[VirtualTransactionsTable.sourceId] = sourceId
                it[VirtualTransactionsTable.label] = label
                it[VirtualTransactionsTable.date] = date
                it[VirtualTransactionsTable.createdAt] = System.currentTimeMillis()
            }[VirtualTransactionsTable.id]
            // The result is null when the amount is zero or negative, or when the account row is
            // missing. In that case the row stays unlinked, and deleteTransactions later falls
            // back to the piece reference for it.
            val entryId = recordJournalEntry(accountId, amount, sourceType, sourceId, label, date,
                direction == TransactionDirection.CREDIT, pcgAccountNumber, pcgAccountLabel)
            if (entryId != null) {
                // This stored link lets deleteTransactions remove exactly this entry and leave the
                // other entries for the same source in place.
                VirtualTransactionsTable.update({ VirtualTransactionsTable.id eq txId }) {
                    it[VirtualTransactionsTable.journalEntryId] = entryId
                }
            }
            txId
        }
    }

    override suspend fun deleteTransactions(ids: List<Int>) {
        if (ids.isEmpty()) return
        // Rows are loaded before the delete because their dates, sources and entry ids are needed
        // afterwards. Ids with no row are skipped, and the delete does nothing for them.
        val targets = dbQuery {
            VirtualTransactionsTable.selectAll().where { VirtualTransactionsTable.id inList ids }
                .toList().map { it.toTransaction() }
        }
        // One locked date aborts the whole batch before anything is deleted.
        targets.forEach { checkNotLocked(it.date) }
        newSuspendedTransaction(Dispatchers.IO) {
            // Statement lines tied to these transactions are removed before the transaction rows,
            // all inside the same database transaction.
            bankStatementLineRepo.deleteByVirtualTxIds(ids)
            VirtualTransactionsTable.deleteWhere { VirtualTransactionsTable.id inList ids }
            // A transaction without a linked entry falls back to its piece reference, which
            // removes every entry recorded for that source, only when no other transaction of
            // that source remains.
            for (tx in targets) {
                if (tx.journalEntryId != null) {
                    accountingRepo.deleteEntryById(tx.journalEntryId)
                } else {
                    // Transaction sans écriture liée : suppression par piece_ref.
                    val sourceStillUsed = VirtualTransactionsTable.selectAll().where {
                        (VirtualTransactionsTable.sourceType eq tx.sourceType) and
                            (VirtualTransactionsTable.sourceId eq tx.sourceId)
                    }.count() > 0
                    if (!sourceStillUsed) {
                        accountingRepo.deleteEntriesByPieceRef("${tx.sourceType}:${tx.sourceId}")
                    }
                }
            }
        }
    }

    /**
     * The lock check uses the date of the journal entry that carries this piece reference, not the
     * transaction dates. If no such entry exists, no lock check runs.
     */
    override suspend fun deleteBySource(sourceType: String, sourceId: Int) {
        val entryDate = accountingRepo.getEntryDateByPieceRef("$sourceType:$sourceId")
        if (entryDate != null) checkNotLocked(entryDate)
        newSuspendedTransaction(Dispatchers.IO) {
            VirtualTransactionsTable.deleteWhere {
                (VirtualTransactionsTable.sourceType eq sourceType) and
                    (VirtualTransactionsTable.sourceId eq sourceId)
            }
            // Every entry that carries the reference is removed, including linked ones, because
            // recordJournalEntry always builds the piece reference in this same format.
            accountingRepo.deleteEntriesByPieceRef("$sourceType:$sourceId")
            bankStatementLineRepo.deleteForSource(sourceType, sourceId)
        }
    }

    /**
     * Génère les écritures comptables manquantes pour les transactions de
     * caissette dont la pièce n'existe pas encore en comptabilité. Idempotent.
     */
    override suspend fun backfillMissingJournalEntries(): Int {
        // Transactions are read in date order, so the entries are recorded chronologically.
        val allTx = dbQuery {
            VirtualTransactionsTable.selectAll()
                .orderBy(VirtualTransactionsTable.date)
                .map { it.toTransaction() }
        }
        val pieceRefs = allTx.map { "${it.sourceType}:${it.sourceId}" }.distinct().toSet()
        val existingPieceRefs = accountingRepo.getAllPieceRefs()
        // A source is treated as missing only when no entry at all carries its reference. A source
        // that has an entry for one transaction but not another is skipped.
        val missingPieceRefs = pieceRefs - existingPieceRefs
        var created = 0
        allTx.filter { "${it.sourceType}:${it.sourceId}" in missingPieceRefs }.forEach { tx ->
            val (pcgNumber, pcgLabel) = resolveHistoricalOverride(tx.sourceType, tx.sourceId)
            // The returned entry id is not written back to journalEntryId, so backfilled
            // transactions remain unlinked and are deleted by piece reference. created counts
            // every call, including calls where recordJournalEntry records nothing.
            recordJournalEntry(tx.accountId, tx.amount, tx.sourceType, tx.sourceId, tx.label, tx.date,
                tx.direction == TransactionDirection.CREDIT, pcgNumber, pcgLabel)
            created++
        }
        return created
    }

    /** Dérive l'éventuel compte PCG surchargé à partir de l'état actuel de la source. */
    private suspend fun resolveHistoricalOverride(sourceType: String, sourceId: Int): Pair<String?, String?> = when (sourceType) {
        "GLOBAL_EXPENSE" -> {
            // The stored category string is parsed into GlobalExpenseCategory. A missing row or an
            // unknown name gives null to null, which makes recordJournalEntry use
            // PcgMapping.forSourceType instead.
            dbQuery {
                GlobalExpensesTable.selectAll()
                    .where { GlobalExpensesTable.id eq sourceId }
                    .singleOrNull()?.get(GlobalExpensesTable.category)?.runCatching {
                        GlobalExpenseCategory.valueOf(this)
                    }?.getOrNull()?.let { cat ->
                        PcgMapping.forExpense(cat).let { it.number to it.label }
                    }
            } ?: (null to null)
        }
        "LOAN_REPAY" -> {
            // The repayment row gives the loan id, and the loan row gives its direction. A missing
            // row, an unparseable direction or a null from forLoanRepay all give null to null.
            dbQuery {
                val loanId = LoanRepaymentsTable.selectAll()
                    .where { LoanRepaymentsTable.id eq sourceId }
                    .singleOrNull()?.get(LoanRepaymentsTable.loanId)
                loanId?.let { lid ->
                    LoansTable.selectAll()
                        .where { LoansTable.id eq lid }
                        .singleOrNull()?.get(LoansTable.direction)?.runCatching { LoanDirection.valueOf(this) }?.getOrNull()
                }
            }?.let { dir ->
                PcgMapping.forLoanRepay(dir)?.let { it.number to it.label }
            } ?: (null to null)
        }
        else -> null to null
    }

    private suspend fun recordJournalEntry(
        accountId: Int,
        amount: Double,
        sourceType: String,
        sourceId: Int,
        label: String,
        date: Long,
        isCredit: Boolean,
        pcgAccountNumber: String?,
        pcgAccountLabel: String?
    ): Int? {
        // An amount of zero or less produces no entry, so the caller gets null and leaves the
        // transaction unlinked.
        if (amount <= 0.0) return null
        val account = dbQuery {
            VirtualAccountsTable.selectAll().where { VirtualAccountsTable.id eq accountId }
                .singleOrNull()
        } ?: return null

        // The category key and the account name are copied onto both journal lines.
        val categoryKey = account[VirtualAccountsTable.categoryKey]
        val accountName = account[VirtualAccountsTable.name]

        // The override applies only when both number and label are given. The class comes from the
        // first digit of the number: "6061" gives 6, and a first character that is not a digit
        // gives 4.
        val virtualAccount = if (pcgAccountNumber != null && pcgAccountLabel != null) {
            PcgAccount(
                number = pcgAccountNumber,
                label = pcgAccountLabel,
                classe = pcgAccountNumber.take(1).toIntOrNull() ?: 4
            )
        } else {
            PcgMapping.forSourceType(sourceType, categoryKey)
        }
        // The bank side is the default bank account with class 5. When there is no default,
        // PcgMapping.BANQUE is used.
        val cb = bankAccountRepo.getDefault()
        val cashAccount = if (cb != null)
            PcgAccount(cb.pcgNumber, cb.name, 5)
        else
            PcgMapping.BANQUE

        // For a credit of 50, the bank account gets a 50 debit line and the virtual account's PCG
        // account gets a 50 credit line. For a debit of 50, the two sides are swapped.
        val (debitAcc, creditAcc) = if (isCredit) {
            cashAccount to virtualAccount
        } else {
            virtualAccount to cashAccount
        }

        val journalCode = PcgMapping.journalCodeFor(sourceType)
        val pieceRef = "$sourceType:$sourceId"
        // Each line puts the amount on one side only, so debits equal credits and the entry
        // balances.
        val lines = listOf(
            JournalLine(0, 0, debitAcc.number, debitAcc.label, amount, 0.0, label, categoryKey, accountName),
            JournalLine(0, 0, creditAcc.number, creditAcc.label, 0.0, amount, label, categoryKey, accountName)
        )
        // The piece reference built here is the one that deleteBySource, deleteTransactions and
        // the backfill look up.
        return accountingRepo.recordEntry(journalCode, date, pieceRef, label, lines)
    }

    /**
     * Transactions are returned newest first by operation date.
     */
    override suspend fun getTransactions(accountId: Int) = dbQuery {
        VirtualTransactionsTable.selectAll()
            .where { VirtualTransactionsTable.accountId eq accountId }
            .orderBy(VirtualTransactionsTable.date, SortOrder.DESC)
            .map { it.toTransaction() }
    }

    /**
     * Only rows of this source created at or after sinceCreatedAt that have no batch yet are
     * tagged. A second call therefore never moves rows to another batch. The result is the number
     * of rows updated.
     */
    override suspend fun tagTransactionsWithBatch(
        sourceType: String, sourceId: Int, sinceCreatedAt: Long, batchId: Int
    ): Int = dbQuery {
        VirtualTransactionsTable.update({
            (VirtualTransactionsTable.sourceType eq sourceType) and
                (VirtualTransactionsTable.sourceId eq sourceId) and
                (VirtualTransactionsTable.createdAt greaterEq sinceCreatedAt) and
                VirtualTransactionsTable.importBatchId.isNull()
        }) { it[VirtualTransactionsTable.importBatchId] = batchId }
    }

    /**
     * Transactions are returned oldest first.
     */
    override suspend fun getTransactionsByBatch(sourceType: String, batchId: Int): List<VirtualTransaction> = dbQuery {
        VirtualTransactionsTable.selectAll()
            .where {
                (VirtualTransactionsTable.sourceType eq sourceType) and
                    (VirtualTransactionsTable.importBatchId eq batchId)
            }
            .orderBy(VirtualTransactionsTable.date, SortOrder.ASC)
            .map { it.toTransaction() }
    }

    override suspend fun getAccountNamesBySourceIds(sourceType: String, sourceIds: List<Int>): Map<Int, String> = dbQuery {
        // An empty id list returns right away without running a query. When one source has
        // transactions in several accounts, associate keeps the name from the last row read.
        if (sourceIds.isEmpty()) emptyMap()
        else VirtualTransactionsTable
            .join(VirtualAccountsTable, JoinType.INNER, VirtualTransactionsTable.accountId, VirtualAccountsTable.id)
            .selectAll()
            .where {
                (VirtualTransactionsTable.sourceType eq sourceType) and
                    (VirtualTransactionsTable.sourceId inList sourceIds)
            }
            .associate { it[VirtualTransactionsTable.sourceId] to it[VirtualAccountsTable.name] }
    }

    /**
     * The balance is credits minus debits, read from per-direction sums. For example, credits of
     * 100 and 30 with a debit of 45 give 85. An account with no transactions gives 0.0.
     */
    override suspend fun getBalance(accountId: Int): Double = dbQuery {
        val sums = VirtualTransactionsTable
            .select(VirtualTransactionsTable.direction, VirtualTransactionsTable.amount.sum())
            .where { VirtualTransactionsTable.accountId eq accountId }
            .groupBy(VirtualTransactionsTable.direction)
            .associate { it[VirtualTransactionsTable.direction] to (it[VirtualTransactionsTable.amount.sum()] ?: 0.0) }
        (sums["CREDIT"] ?: 0.0) - (sums["DEBIT"] ?: 0.0)
    }

    /**
     * The balance is computed the same way as in getBalance, with one grouped query per row. This
     * must run inside an open transaction, so it is only called from dbQuery blocks.
     */
    private fun ResultRow.toAccount() = VirtualAccount(
        id = this[VirtualAccountsTable.id],
        name = this[VirtualAccountsTable.name],
        type = VirtualAccountType.valueOf(this[VirtualAccountsTable.type]),
        categoryKey = this[VirtualAccountsTable.categoryKey],
        balance = VirtualTransactionsTable
            .select(VirtualTransactionsTable.direction, VirtualTransactionsTable.amount.sum())
            .where { VirtualTransactionsTable.accountId eq this@toAccount[VirtualAccountsTable.id] }
            .groupBy(VirtualTransactionsTable.direction)
            .associate { row ->
                row[VirtualTransactionsTable.direction] to (row[VirtualTransactionsTable.amount.sum()] ?: 0.0)
            }.let { s -> (s["CREDIT"] ?: 0.0) - (s["DEBIT"] ?: 0.0) },
        createdAt = this[VirtualAccountsTable.createdAt]
    )

    /**
     * valueOf throws if the stored direction is not a TransactionDirection name. The
     * journalEntryId read here is what deleteTransactions uses to choose between deleting by entry
     * id and deleting by piece reference.
     */
    private fun ResultRow.toTransaction() = VirtualTransaction(
        id = this[VirtualTransactionsTable.id],
        accountId = this[VirtualTransactionsTable.accountId],
        amount = this[VirtualTransactionsTable.amount],
        direction = TransactionDirection.valueOf(this[VirtualTransactionsTable.direction]),
        sourceType = this[VirtualTransactionsTable.sourceType],
        sourceId = this[VirtualTransactionsTable.sourceId],
        label = this[VirtualTransactionsTable.label],
        date = this[VirtualTransactionsTable.date],
        createdAt = this[VirtualTransactionsTable.createdAt],
        importBatchId = this[VirtualTransactionsTable.importBatchId],
        journalEntryId = this[VirtualTransactionsTable.journalEntryId]
    )
}
