/*
 * Stores loans and their repayments with Exposed, and mirrors each money movement into virtual
 * accounts through vaRepo so balances follow the loan records. Reads and writes run in
 * newSuspendedTransaction on the IO dispatcher. insert writes the loan row, then either allocation
 * rows plus debits for outgoing loans or one credit to a shared loan account for incoming ones.
 * Repayments add a row, recompute the repaid sum, flag the loan REPAID once that sum reaches the
 * amount, and post a LOAN_REPAY entry keyed by the repayment id. Deletions remove virtual-account
 * entries by source tag and id before the rows themselves, and deleteRepayment turns REPAID back
 * into ACTIVE when the sum drops below the amount.
 */
package repository

import accounting.PcgMapping
import db.table.LoanAllocationsTable
import db.table.LoanRepaymentsTable
import db.table.LoansTable
import db.table.VirtualAccountsTable
import kotlinx.coroutines.Dispatchers
import model.Loan
import model.LoanAllocation
import model.LoanDirection
import model.LoanRepayment
import model.LoanStatus
import model.VirtualAccountType
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class LoanRepositoryImpl(private val vaRepo: VirtualAccountRepository) : LoanRepository {

    /**
     * Runs a plain, non-suspending block inside a new suspended transaction on Dispatchers.IO; the
     * private helpers further down issue queries and so must be called from inside such a block.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Returns the newest start date first; each row goes through toLoan, which runs one extra sum
     * query per loan.
     */
    override suspend fun getAll(): List<Loan> = dbQuery {
        LoansTable.selectAll()
            .orderBy(LoansTable.startDate, SortOrder.DESC)
            .map { it.toLoan() }
    }

    /**
     * Matches the stored enum name string and applies no ordering.
     */
    override suspend fun getByStatus(status: LoanStatus): List<Loan> = dbQuery {
        LoansTable.selectAll()
            .where { LoansTable.status eq status.name }
            .map { it.toLoan() }
    }

    /**
     * singleOrNull yields null when the id matches no row.
     */
    override suspend fun getById(id: Int): Loan? = dbQuery {
        LoansTable.selectAll().where { LoansTable.id eq id }.singleOrNull()?.toLoan()
    }

    /**
     * A single account receives 100 percent; a null id produces no allocations, so an outgoing
     * loan inserted this way debits no virtual account.
     */
    override suspend fun insert(loan: Loan, virtualAccountId: Int?): Int =
        insert(loan, if (virtualAccountId != null) listOf(virtualAccountId to 100.0) else emptyList())

    /**
     * The loan row, its allocation rows and the vaRepo calls all run inside this one transaction
     * block.
     */
    override suspend fun insert(loan: Loan, allocations: List<Pair<Int, Double>>): Int = newSuspendedTransaction(Dispatchers.IO) {
        // The loan's own account column is filled only when there is exactly one allocation; with
        // two or more allocations it is stored as null.
        val legacyVirtualAccountId = allocations.singleOrNull()?.first
        val newId = LoansTable.insert {
            it[direction] = loan.direction.name
            it[personName] = loan.personName
            it[isOrganization] = loan.isOrganization
            it[amount] = loan.amount
            it[startDate] = loan.startDate
            it[maxDueDate] = loan.maxDueDate
            it[notes] = loan.notes
            it[status] = loan.status.name
            it[LoansTable.virtualAccountId] = legacyVirtualAccountId
            it[importBatchId] = loan.importBatchId
            it[createdAt] = System.currentTimeMillis()
        }[LoansTable.id]

        when (loan.direction) {
            LoanDirection.OUTGOING -> {
                if (allocations.isNotEmpty()) {
                    // Percentages are divided by their own sum, so they need not add up to 100: an
                    // amount of 1000 split 30 and 20 gives 600 and 400.
                    val totalPercent = allocations.sumOf { it.second }
                    allocations.forEach { (vaId, percent) ->
                        val allocAmount = loan.amount * percent / totalPercent
                        LoanAllocationsTable.insert {
                            it[LoanAllocationsTable.loanId]           = newId
                            it[LoanAllocationsTable.virtualAccountId] = vaId
                            it[LoanAllocationsTable.percent]          = percent
                            it[LoanAllocationsTable.amount]           = allocAmount
                        }
                        // Each debit is tagged LOAN_OUT with the new loan id, which is how delete
                        // later finds and removes it.
                        vaRepo.debit(vaId, allocAmount, "LOAN_OUT", newId,
                            "Prêt à ${loan.personName}", loan.startDate)
                    }
                }
            }
            LoanDirection.INCOMING -> {
                // Incoming loans create no allocation rows; the whole amount is credited to one
                // shared LOAN account, tagged LOAN_IN with the loan id.
                val loanAccount = vaRepo.getOrCreate(VirtualAccountType.LOAN, "LOANS", "Prêts (Qard Hassan)")
                vaRepo.credit(loanAccount.id, loan.amount, "LOAN_IN", newId,
                    "Emprunt de ${loan.personName}", loan.startDate)
            }
        }
        newId
    }

    /**
     * An empty id list returns early without querying. The left join keeps allocations whose
     * account row is missing, giving them an empty name, and loans without allocations are absent
     * from the map.
     */
    override suspend fun getAllocationsByLoanIds(loanIds: List<Int>): Map<Int, List<LoanAllocation>> = dbQuery {
        if (loanIds.isEmpty()) return@dbQuery emptyMap()
        LoanAllocationsTable
            .join(VirtualAccountsTable, JoinType.LEFT,
                LoanAllocationsTable.virtualAccountId, VirtualAccountsTable.id)
            .selectAll()
            .where { LoanAllocationsTable.loanId inList loanIds }
            .map { row ->
                LoanAllocation(
                    id               = row[LoanAllocationsTable.id],
                    loanId           = row[LoanAllocationsTable.loanId],
                    virtualAccountId = row[LoanAllocationsTable.virtualAccountId],
                    virtualAccountName = row.getOrNull(VirtualAccountsTable.name) ?: "",
                    percent          = row[LoanAllocationsTable.percent],
                    amount           = row[LoanAllocationsTable.amount]
                )
            }
            .groupBy { it.loanId }
    }

    override suspend fun update(loan: Loan) {
        dbQuery {
            // Locks the loan row with forUpdate before the update; the selected row itself is
            // discarded. Amount, direction, dates and status are left unchanged, so existing
            // ledger entries still match the loan.
            LoansTable.selectAll().where { LoansTable.id eq loan.id }.forUpdate().singleOrNull()
            LoansTable.update({ LoansTable.id eq loan.id }) {
                it[personName]     = loan.personName
                it[isOrganization] = loan.isOrganization
                it[maxDueDate]     = loan.maxDueDate
                it[notes]          = loan.notes
                // status is managed by updateStatus / repayment flow
            }
        }
    }

    /**
     * Writes the status as given, without comparing it to the repaid sum.
     */
    override suspend fun updateStatus(id: Int, status: LoanStatus) {
        dbQuery {
            LoansTable.selectAll().where { LoansTable.id eq id }.forUpdate().singleOrNull()
            LoansTable.update({ LoansTable.id eq id }) { it[LoansTable.status] = status.name }
        }
    }

    /**
     * Ledger entries go first. Repayment ids are read before the repayment rows are deleted
     * because LOAN_REPAY entries are keyed by repayment id, not loan id. Child rows are deleted
     * before the loan row.
     */
    override suspend fun delete(id: Int) {
        newSuspendedTransaction(Dispatchers.IO) {
            vaRepo.deleteBySource("LOAN_OUT", id)
            vaRepo.deleteBySource("LOAN_IN", id)
            val repaymentIds = LoanRepaymentsTable.selectAll()
                .where { LoanRepaymentsTable.loanId eq id }
                .map { it[LoanRepaymentsTable.id] }
            repaymentIds.forEach { vaRepo.deleteBySource("LOAN_REPAY", it) }
            // Lock the parent row before deleting its children.
            LoansTable.selectAll().where { LoansTable.id eq id }.forUpdate().singleOrNull()
            LoanRepaymentsTable.deleteWhere { loanId eq id }
            LoanAllocationsTable.deleteWhere { loanId eq id }
            LoansTable.deleteWhere { LoansTable.id eq id }
        }
    }

    /**
     * Loans of the batch are deleted first, which also removes their repayments. Repayments that
     * remain in the batch, for example those on loans from other batches, are then removed through
     * deleteRepayment so those loans get their status rechecked. Each call runs its own
     * transaction, so a failure part-way leaves earlier deletions committed.
     */
    override suspend fun deleteByBatch(batchId: Int) {
        val loanIds = dbQuery {
            LoansTable.selectAll().where { LoansTable.importBatchId eq batchId }.map { it[LoansTable.id] }
        }
        loanIds.forEach { delete(it) }
        val repaymentIds = dbQuery {
            LoanRepaymentsTable.selectAll().where { LoanRepaymentsTable.importBatchId eq batchId }.map { it[LoanRepaymentsTable.id] }
        }
        repaymentIds.forEach { deleteRepayment(it) }
    }

    /**
     * Both bounds are inclusive, so a loan with a negative start date would not be matched.
     */
    override suspend fun deleteAll() = deleteByDateRange(0L, Long.MAX_VALUE)

    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val loanIds = dbQuery {
            LoansTable.selectAll()
                .where { (LoansTable.startDate greaterEq startMs) and (LoansTable.startDate lessEq endMs) }
                .map { it[LoansTable.id] }
        }
        // Each loan goes through delete, so its repayments, allocations and ledger entries are
        // removed with it.
        loanIds.forEach { delete(it) }
    }

    override suspend fun getRepayments(loanId: Int): List<LoanRepayment> = dbQuery {
        LoanRepaymentsTable.selectAll()
            .where { LoanRepaymentsTable.loanId eq loanId }
            .orderBy(LoanRepaymentsTable.date, SortOrder.DESC)
            .map { it.toLoanRepayment() }
    }

    override suspend fun getAllRepayments(): List<LoanRepayment> = dbQuery {
        LoanRepaymentsTable.selectAll()
            .orderBy(LoanRepaymentsTable.date, SortOrder.DESC)
            .map { it.toLoanRepayment() }
    }

    override suspend fun insertRepayment(repayment: LoanRepayment): Int =
        newSuspendedTransaction(Dispatchers.IO) {
            val repaymentId = LoanRepaymentsTable.insert {
                it[loanId]           = repayment.loanId
                it[amount]           = repayment.amount
                it[date]             = repayment.date
                it[notes]            = repayment.notes
                it[virtualAccountId] = repayment.virtualAccountId
                it[importBatchId]    = repayment.importBatchId
                it[createdAt]        = System.currentTimeMillis()
            }[LoanRepaymentsTable.id]

            // The sum already includes the row just inserted: for a loan of 500 with 300 repaid, a
            // new 200 gives 500 and the loan becomes REPAID. A lower sum leaves the status
            // unchanged.
            val total = getTotalRepaidInternal(repayment.loanId)
            val loanRow = LoansTable.selectAll().where { LoansTable.id eq repayment.loanId }.singleOrNull()
            if (loanRow != null && total >= loanRow[LoansTable.amount]) {
                LoansTable.update({ LoansTable.id eq repayment.loanId }) { it[status] = LoanStatus.REPAID.name }
            }

            // loanRow was read before the status update, but only its direction and person name
            // are used below.
            val loan = loanRow?.toLoan()
            if (loan != null && repayment.virtualAccountId != null) {
                val vaId = repayment.virtualAccountId
                // For an outgoing loan, money comes back, so the account is credited; for an
                // incoming loan, money is paid out, so it is debited. Without a virtual account id
                // on the repayment, no ledger entry is written.
                val pcgAcc = PcgMapping.forLoanRepay(loan.direction)
                when (loan.direction) {
                    LoanDirection.OUTGOING -> vaRepo.credit(vaId, repayment.amount, "LOAN_REPAY", repaymentId,
                        "Remboursement prêt — ${loan.personName}", repayment.date, pcgAcc.number, pcgAcc.label)
                    LoanDirection.INCOMING -> vaRepo.debit(vaId, repayment.amount, "LOAN_REPAY", repaymentId,
                        "Remboursement prêt — ${loan.personName}", repayment.date, pcgAcc.number, pcgAcc.label)
                }
            }
            repaymentId
        }

    override suspend fun deleteRepayment(id: Int) = newSuspendedTransaction(Dispatchers.IO) {
        // An unknown repayment id returns without changes.
        val row = LoanRepaymentsTable.selectAll().where { LoanRepaymentsTable.id eq id }.singleOrNull() ?: return@newSuspendedTransaction
        val loanId = row[LoanRepaymentsTable.loanId]
        vaRepo.deleteBySource("LOAN_REPAY", id)
        LoanRepaymentsTable.deleteWhere { LoanRepaymentsTable.id eq id }
        val total = getTotalRepaidInternal(loanId)
        val loanRow = LoansTable.selectAll().where { LoansTable.id eq loanId }.singleOrNull()
        // Only a REPAID loan is reverted: with repayments of 300 and 200 on a loan of 500,
        // deleting the 200 leaves 300, below 500, so the loan becomes ACTIVE again. Other statuses
        // are left as they are.
        if (loanRow != null && loanRow[LoansTable.status] == LoanStatus.REPAID.name && total < loanRow[LoansTable.amount]) {
            LoansTable.update({ LoansTable.id eq loanId }) { it[status] = LoanStatus.ACTIVE.name }
        }
    }

    override suspend fun getTotalRepaid(loanId: Int): Double = dbQuery { getTotalRepaidInternal(loanId) }

    /**
     * Sums amount minus repayments dated on or before asOfDate over every loan of that direction
     * started by then, whatever its status. Loans of 1000 and 400 with 250 repaid give 1150; an
     * overpaid loan contributes a negative value.
     */
    override suspend fun getOutstandingAsOf(direction: LoanDirection, asOfDate: Long): Double = dbQuery {
        // Find loans that existed at asOfDate
        val loanRows = LoansTable.selectAll()
            .where { (LoansTable.direction eq direction.name) and (LoansTable.startDate lessEq asOfDate) }
            .toList()
        val loanIds = loanRows.map { it[LoansTable.id] }
        val sumExpr = LoanRepaymentsTable.amount.sum()
        // One grouped query fetches all the sums at once, and loans with no repayment fall back to
        // 0.0 below.
        val repaidByLoan = if (loanIds.isEmpty()) emptyMap<Int, Double>() else
            LoanRepaymentsTable
                .select(LoanRepaymentsTable.loanId, sumExpr)
                .where { (LoanRepaymentsTable.loanId inList loanIds) and (LoanRepaymentsTable.date lessEq asOfDate) }
                .groupBy(LoanRepaymentsTable.loanId)
                .associate { row -> row[LoanRepaymentsTable.loanId] to (row[sumExpr] ?: 0.0) }
        loanRows.sumOf { loan -> loan[LoansTable.amount] - (repaidByLoan[loan[LoansTable.id]] ?: 0.0) }
    }

    /**
     * SUM over no rows returns SQL NULL, so a loan without repayments yields 0.0.
     */
    private fun getTotalRepaidInternal(loanId: Int): Double {
        val sumExpr = LoanRepaymentsTable.amount.sum()
        return LoanRepaymentsTable
            .select(sumExpr)
            .where { LoanRepaymentsTable.loanId eq loanId }
            .singleOrNull()
            ?.get(sumExpr)
            ?: 0.0
    }

    /**
     * valueOf throws when a stored direction or status string is not an enum name. totalRepaid
     * counts every repayment regardless of date and costs one query per row.
     */
    private fun ResultRow.toLoan(): Loan {
        return Loan(
            id               = this[LoansTable.id],
            direction        = LoanDirection.valueOf(this[LoansTable.direction]),
            personName       = this[LoansTable.personName],
            isOrganization   = this[LoansTable.isOrganization],
            amount           = this[LoansTable.amount],
            startDate        = this[LoansTable.startDate],
            maxDueDate       = this[LoansTable.maxDueDate],
            notes            = this[LoansTable.notes],
            status           = LoanStatus.valueOf(this[LoansTable.status]),
            importBatchId    = this[LoansTable.importBatchId],
            totalRepaid      = getTotalRepaidInternal(this[LoansTable.id]),
            virtualAccountId = this[LoansTable.virtualAccountId],
            createdAt        = this[LoansTable.createdAt]
        )
    }

    private fun ResultRow.toLoanRepayment() = LoanRepayment(
        id               = this[LoanRepaymentsTable.id],
        loanId           = this[LoanRepaymentsTable.loanId],
        amount           = this[LoanRepaymentsTable.amount],
        date             = this[LoanRepaymentsTable.date],
        notes            = this[LoanRepaymentsTable.notes],
        virtualAccountId = this[LoanRepaymentsTable.virtualAccountId],
        importBatchId    = this[LoanRepaymentsTable.importBatchId],
        createdAt        = this[LoanRepaymentsTable.createdAt]
    )
}
