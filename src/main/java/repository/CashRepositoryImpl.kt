/*
 * Stores poles, cash registers, budget allocations and cash movements through Exposed, and runs
 * each public method in its own suspended transaction on the IO dispatcher via dbQuery. A
 * register's current balance is never stored. It is recomputed as initial balance plus allocated
 * budget plus the INCOME sum minus the EXPENSE sum, either in one grouped query for all registers
 * or per register through computeBalanceInternal. The allocatedBudget column on a register and its
 * per-account rows in the allocations table are changed together by allocateBudget, returnBudget
 * and resetBudget. deleteAllCashData first asks the virtual-account repository to drop cash-linked
 * transactions, then empties every cash table.
 */
package repository

import db.table.CashBudgetAllocationsTable
import db.table.CashMonthlyClosuresTable
import db.table.CashMovementsTable
import db.table.CashRegistersTable
import db.table.PolesTable
import db.table.VirtualAccountsTable
import db.table.VirtualTransactionsTable
import kotlinx.coroutines.Dispatchers
import model.CashBudgetSource
import model.CashMovement
import model.CashRegister
import model.MovementType
import model.Pole
import org.jetbrains.exposed.sql.JoinType
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.ResultRow

/**
 * Implémentation Exposed du repository caisses.
 *
 * Les opérations de modification verrouillent la ligne concernée avec forUpdate()
 * à l'intérieur de la transaction ouverte par dbQuery.
 */
class CashRepositoryImpl(
    private val vaRepo: VirtualAccountRepository
) : CashRepository {

    /**
     * Each call opens a fresh transaction, so two repository calls never share one. The block is
     * not a suspend lambda, which is why the helpers it runs, such as computeBalanceInternal and
     * toMovement, are plain functions that execute inside the caller's transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Returns poles ordered by name, or an empty list when the table has no rows.
     */
    override suspend fun getAllPoles(): List<Pole> =
        dbQuery {
            PolesTable.selectAll()
                .orderBy(PolesTable.name)
                .map { row ->
                    Pole(
                        id = row[PolesTable.id],
                        name = row[PolesTable.name],
                        description = row[PolesTable.description]
                    )
                }
        }

    /**
     * Only name and description are written; any id on the argument is ignored, and the
     * database-generated id is read back from the insert result.
     */
    override suspend fun insertPole(pole: Pole): Int = dbQuery {
        PolesTable.insert {
            it[name] = pole.name
            it[description] = pole.description
        }[PolesTable.id]
    }

    // ── Lecture ───────────────────────────────────────────────────────────────

    override suspend fun getAllRegisters(): List<CashRegister> = dbQuery {
        // Un seul GROUP BY pour toutes les caisses au lieu d'une requête par caisse
        val movSums = CashMovementsTable
            .select(CashMovementsTable.cashRegisterId, CashMovementsTable.movementType, CashMovementsTable.amount.sum())
            .groupBy(CashMovementsTable.cashRegisterId, CashMovementsTable.movementType)
            .associate { row ->
                Pair(row[CashMovementsTable.cashRegisterId], row[CashMovementsTable.movementType]) to (row[CashMovementsTable.amount.sum()] ?: 0.0)
            }
        // movSums is keyed by (register id, movement type) pairs, so a register with no movements
        // of a type gets 0.0 for it, and types other than INCOME and EXPENSE play no part in the
        // balance.
        CashRegistersTable.selectAll()
            .orderBy(CashRegistersTable.poleName)
            .map { row ->
                val id = row[CashRegistersTable.id]
                val allocated = row[CashRegistersTable.allocatedBudget]
                // Example: initial balance 100, allocated 50, INCOME 30 and EXPENSE 20 give a
                // current balance of 100 + 50 + 30 - 20 = 160.
                val totalIn  = movSums[Pair(id, "INCOME")]  ?: 0.0
                val totalOut = movSums[Pair(id, "EXPENSE")] ?: 0.0
                CashRegister(
                    id                    = id,
                    poleName              = row[CashRegistersTable.poleName],
                    poleId                = row[CashRegistersTable.poleId],
                    initialBalance        = row[CashRegistersTable.initialBalance],
                    currentBalance        = row[CashRegistersTable.initialBalance] + allocated + totalIn - totalOut,
                    isClosed              = row[CashRegistersTable.isClosed],
                    closedMonth           = row[CashRegistersTable.closedMonth],
                    lastClosedMonth       = row[CashRegistersTable.lastClosedMonth],
                    allocatedBudget       = allocated,
                    budgetSourceAccountId = row[CashRegistersTable.budgetSourceAccountId],
                    createdAt             = row[CashRegistersTable.createdAt]
                )
            }
    }

    /**
     * Returns null when no row has this id. The balance uses the same formula as getAllRegisters
     * but costs one extra grouped query, run in the same transaction.
     */
    override suspend fun getRegisterById(id: Int): CashRegister? = dbQuery {
        CashRegistersTable.selectAll().where { CashRegistersTable.id eq id }
            .singleOrNull()?.let { row ->
                val allocated = row[CashRegistersTable.allocatedBudget]
                CashRegister(
                    id                    = row[CashRegistersTable.id],
                    poleName              = row[CashRegistersTable.poleName],
                    poleId                = row[CashRegistersTable.poleId],
                    initialBalance        = row[CashRegistersTable.initialBalance],
                    currentBalance        = computeBalanceInternal(id, row[CashRegistersTable.initialBalance], allocated),
                    isClosed              = row[CashRegistersTable.isClosed],
                    closedMonth           = row[CashRegistersTable.closedMonth],
                    lastClosedMonth       = row[CashRegistersTable.lastClosedMonth],
                    allocatedBudget       = allocated,
                    budgetSourceAccountId = row[CashRegistersTable.budgetSourceAccountId],
                    createdAt             = row[CashRegistersTable.createdAt]
                )
            }
    }

    // ── Caisses ───────────────────────────────────────────────────────────────

    override suspend fun insertRegister(register: CashRegister): Int = dbQuery {
        // Only pole name, pole id and initial balance come from the argument. A new register
        // always starts open, createdAt is the wall-clock time of the insert, and allocatedBudget,
        // the budget source and the month fields are not set here.
        CashRegistersTable.insert {
            it[poleName]       = register.poleName
            it[poleId]         = register.poleId
            it[initialBalance] = register.initialBalance
            it[isClosed]       = false
            it[createdAt]      = System.currentTimeMillis()
        }[CashRegistersTable.id]
    }

    /**
     * The row returned by the locking select is discarded. If the id does not exist, the update
     * matches no row and no error is raised.
     */
    override suspend fun updateRegisterName(id: Int, name: String) {
        dbQuery {
            // Verrouille la ligne caisse avant la mise à jour
            CashRegistersTable.selectAll().where { CashRegistersTable.id eq id }.forUpdate().singleOrNull()
            CashRegistersTable.update({ CashRegistersTable.id eq id }) {
                it[poleName] = name
            }
        }
    }

    /**
     * Produces one entry per allocation row of the register, so an account appears at most once as
     * long as allocateBudget keeps one row per (register, account) pair.
     */
    override suspend fun getBudgetSources(registerId: Int): List<CashBudgetSource> = dbQuery {
        // LEFT JOIN : inclut les allocations même si le compte virtuel n'existe plus
        // (virtualAccountId reste lisible, name peut alors être null).
        CashBudgetAllocationsTable
            .join(VirtualAccountsTable, JoinType.LEFT, CashBudgetAllocationsTable.virtualAccountId, VirtualAccountsTable.id)
            .selectAll()
            .where { CashBudgetAllocationsTable.registerId eq registerId }
            .mapNotNull { row ->
                val amount = row[CashBudgetAllocationsTable.amount]
                // Example: a stored amount of 0.0 is dropped, while 0.01 is returned.
                if (amount <= 0.0) null  // ignore les allocations nulles ou négatives
                else CashBudgetSource(
                    accountId          = row[CashBudgetAllocationsTable.virtualAccountId],
                    accountName        = row.getOrNull(VirtualAccountsTable.name) ?: "",  // "" si compte absent
                    amount             = amount
                )
            }
    }

    /**
     * Removes the register's allocations, movements and monthly closures before the register row,
     * all in one transaction, so a failure at any step rolls back every delete. Virtual-account
     * transactions are not touched here, unlike in deleteAllCashData.
     */
    override suspend fun deleteRegister(id: Int) {
        dbQuery {
            // Verrouille la ligne caisse avant la suppression en cascade
            CashRegistersTable.selectAll()
                .where { CashRegistersTable.id eq id }
                .forUpdate()
                .singleOrNull()
            CashBudgetAllocationsTable.deleteWhere { registerId eq id }
            CashMovementsTable.deleteWhere { cashRegisterId eq id }
            CashMonthlyClosuresTable.deleteWhere { registerId eq id }
            CashRegistersTable.deleteWhere { CashRegistersTable.id eq id }
        }
    }

    /**
     * Runs as separate steps: one transaction reads the source pairs, then deleteBySource is
     * called for each pair, then a final transaction clears the cash tables. The tables are
     * therefore emptied only after every deleteBySource call has returned.
     */
    override suspend fun deleteAllCashData() {
        // Supprimer les sources CASH_BUDGET, CASH_RETURN et CASH_CLOSE des comptes virtuels
        val virtualSources = dbQuery {
            VirtualTransactionsTable
                .select(VirtualTransactionsTable.sourceType, VirtualTransactionsTable.sourceId)
                .where {
                    // Only these three source types are collected. withDistinct makes a (type, id)
                    // pair shared by several transactions produce a single deleteBySource call.
                    VirtualTransactionsTable.sourceType inList listOf("CASH_BUDGET", "CASH_RETURN", "CASH_CLOSE")
                }
                .withDistinct()
                .map { it[VirtualTransactionsTable.sourceType] to it[VirtualTransactionsTable.sourceId] }
        }
        // The list was read in a transaction that has already finished, so it is iterated in
        // memory while vaRepo does the deletions.
        virtualSources.forEach { (sourceType, sourceId) ->
            vaRepo.deleteBySource(sourceType, sourceId)
        }
        dbQuery {
            // Ordre : dépendances avant tables parentes
            CashBudgetAllocationsTable.deleteAll()
            CashMovementsTable.deleteAll()
            CashMonthlyClosuresTable.deleteAll()
            CashRegistersTable.deleteAll()
        }
    }

    /**
     * Stores the month string as given, with no format check. lastClosedMonth is written together
     * with closedMonth, and reopenRegister does not clear it.
     */
    override suspend fun closeRegister(id: Int, month: String) {
        dbQuery {
            // Verrouille la ligne caisse jusqu'à la fin de la transaction
            CashRegistersTable.selectAll()
                .where { CashRegistersTable.id eq id }
                .forUpdate()
                .singleOrNull()
            CashRegistersTable.update({ CashRegistersTable.id eq id }) {
                it[isClosed]   = true
                it[closedMonth] = month
                it[lastClosedMonth] = month  // conservé lors d'une réouverture
            }
        }
    }

    /**
     * Only isClosed changes, so a reopened register still reports both closedMonth and
     * lastClosedMonth from its last closure.
     */
    override suspend fun reopenRegister(id: Int) {
        dbQuery {
            // Verrouille la ligne caisse jusqu'à la fin de la transaction
            CashRegistersTable.selectAll()
                .where { CashRegistersTable.id eq id }
                .forUpdate()
                .singleOrNull()
            CashRegistersTable.update({ CashRegistersTable.id eq id }) {
                it[isClosed]    = false
                // closedMonth n'est pas réinitialisé ici
            }
        }
    }

    /**
     * Sums the per-register balances and returns 0.0 when there are no registers. Unlike
     * getAllRegisters, it runs one grouped movement query per register, all inside this one
     * transaction. Example: balances of 160 and 40 give 200.
     */
    override suspend fun getTotalBalance(): Double = dbQuery {
        val registers = CashRegistersTable.selectAll().toList()
        registers.fold(0.0) { acc, row ->
            acc + computeBalanceInternal(
                row[CashRegistersTable.id],
                row[CashRegistersTable.initialBalance],
                row[CashRegistersTable.allocatedBudget]
            )
        }
    }

    // ── Budget ────────────────────────────────────────────────────────────────

    override suspend fun allocateBudget(registerId: Int, amount: Double, sourceAccountId: Int) {
        // Adds amount to the register's allocatedBudget, records sourceAccountId as its latest
        // source, then merges the amount into the (register, account) allocation row. Example:
        // allocated 50 and an existing row of 30 for account 7; allocating 20 from account 7 gives
        // 70 on the register and 50 on the row. If no register matches, current falls back to 0.0
        // and the update changes nothing, while the allocation step below still runs.
        dbQuery {
            // Verrouille la ligne caisse avant de lire le budget alloué
            val current = CashRegistersTable.selectAll()
                .where { CashRegistersTable.id eq registerId }
                .forUpdate()
                .singleOrNull()?.get(CashRegistersTable.allocatedBudget) ?: 0.0
            CashRegistersTable.update({ CashRegistersTable.id eq registerId }) {
                it[allocatedBudget]       = current + amount
                it[budgetSourceAccountId] = sourceAccountId
            }
            // Upsert : si une allocation pour ce compte existe déjà, on l'agrège.
            // forUpdate() verrouille l'allocation existante avant lecture de son montant.
            val existing = CashBudgetAllocationsTable
                .selectAll()
                .where { (CashBudgetAllocationsTable.registerId eq registerId) and
                         (CashBudgetAllocationsTable.virtualAccountId eq sourceAccountId) }
                .forUpdate()
                .singleOrNull()
            // Adding to the existing row instead of inserting a second one keeps a single row per
            // pair, which the singleOrNull lookups here and in returnBudget expect.
            if (existing != null) {
                val existingAmount = existing[CashBudgetAllocationsTable.amount]
                CashBudgetAllocationsTable.update({
                    (CashBudgetAllocationsTable.registerId eq registerId) and
                    (CashBudgetAllocationsTable.virtualAccountId eq sourceAccountId)
                }) {
                    it[CashBudgetAllocationsTable.amount] = existingAmount + amount
                }
            } else {
                CashBudgetAllocationsTable.insert { row ->
                    row[CashBudgetAllocationsTable.registerId]        = registerId
                    row[CashBudgetAllocationsTable.virtualAccountId]  = sourceAccountId
                    row[CashBudgetAllocationsTable.amount]            = amount
                }
            }
        }
    }

    /**
     * Zeroes allocatedBudget, clears the source account and deletes every allocation row of the
     * register, so its computed balance drops by the amount that was allocated. Virtual-account
     * records are left to the caller.
     */
    override suspend fun resetBudget(registerId: Int) {
        dbQuery {
            // Verrouille la ligne caisse jusqu'à la fin de la transaction
            CashRegistersTable.selectAll()
                .where { CashRegistersTable.id eq registerId }
                .forUpdate()
                .singleOrNull()
            CashRegistersTable.update({ CashRegistersTable.id eq registerId }) {
                it[allocatedBudget]       = 0.0
                it[budgetSourceAccountId] = null
            }
            // Supprimer toutes les allocations de la caisse
            CashBudgetAllocationsTable.deleteWhere { CashBudgetAllocationsTable.registerId eq registerId }
        }
    }

    /**
     * allocations lists (account id, amount) pairs. Their total comes off the register first,
     * clamped at zero, and then each account's row is reduced. Example: allocated 70 and returns
     * [(7, 50), (9, 30)] give 70 - 80 = -10, which is stored as 0.
     */
    override suspend fun returnBudget(registerId: Int, allocations: List<Pair<Int, Double>>) {
        dbQuery {
            // An empty list sums to 0.0, so allocatedBudget is rewritten with its current value.
            val totalReturned = allocations.sumOf { (_, amt) -> amt }
            val current = CashRegistersTable.selectAll()
                .where { CashRegistersTable.id eq registerId }
                .forUpdate()
                .singleOrNull()?.get(CashRegistersTable.allocatedBudget) ?: 0.0
            CashRegistersTable.update({ CashRegistersTable.id eq registerId }) {
                it[allocatedBudget] = (current - totalReturned).coerceAtLeast(0.0)
            }
            // An account with no allocation row is skipped here, but its amount was already taken
            // off the register total above.
            allocations.forEach { (accountId, amount) ->
                // forUpdate() verrouille l'allocation avant lecture de son montant
                val existing = CashBudgetAllocationsTable.selectAll()
                    .where { (CashBudgetAllocationsTable.registerId eq registerId) and
                             (CashBudgetAllocationsTable.virtualAccountId eq accountId) }
                    .forUpdate()
                    .singleOrNull()
                // Example: an existing row of 50 with 20 returned becomes 30. The per-row amount
                // is clamped at zero as well, so returning more than the row holds removes the
                // row.
                if (existing != null) {
                    val existingAmt = existing[CashBudgetAllocationsTable.amount]
                    val newAmt = (existingAmt - amount).coerceAtLeast(0.0)
                    // Remainders at or below 0.001 count as fully returned, so the row is deleted
                    // rather than left with a floating-point leftover. Example: 30.0 - 29.9995 =
                    // 0.0005, so the row is deleted.
                    if (newAmt <= 0.001) {
                        CashBudgetAllocationsTable.deleteWhere {
                            (CashBudgetAllocationsTable.registerId eq registerId) and
                            (CashBudgetAllocationsTable.virtualAccountId eq accountId)
                        }
                    } else {
                        CashBudgetAllocationsTable.update({
                            (CashBudgetAllocationsTable.registerId eq registerId) and
                            (CashBudgetAllocationsTable.virtualAccountId eq accountId)
                        }) {
                            it[CashBudgetAllocationsTable.amount] = newAmt
                        }
                    }
                }
            }
        }
    }

    // ── Mouvements ────────────────────────────────────────────────────────────

    override suspend fun getMovements(registerId: Int): List<CashMovement> = dbQuery {
        // Newest first by date. A register with no movements, or an unknown id, gives an empty
        // list.
        CashMovementsTable.selectAll().where { CashMovementsTable.cashRegisterId eq registerId }
            .orderBy(CashMovementsTable.date, SortOrder.DESC)
            .map { toMovement(it) }
    }

    /**
     * month is 1-based and converted to Calendar's 0-based field by month - 1. Both bounds are
     * computed in the JVM's default time zone and used inclusively.
     */
    override suspend fun getMovementsByMonth(
        registerId: Int, year: Int, month: Int
    ): List<CashMovement> = dbQuery {
        val cal = java.util.Calendar.getInstance()
        cal.set(year, month - 1, 1, 0, 0, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        // getActualMaximum reads the month already set on cal by the line above, so February of a
        // leap year ends on day 29 and a 30-day month ends on day 30.
        cal.set(year, month - 1, cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), 23, 59, 59)
        val end = cal.timeInMillis
        CashMovementsTable.selectAll().where {
            (CashMovementsTable.cashRegisterId eq registerId) and
            (CashMovementsTable.date greaterEq start) and
            (CashMovementsTable.date lessEq end)
        }
            .orderBy(CashMovementsTable.date, SortOrder.DESC)
            .map { toMovement(it) }
    }

    /**
     * Covers movements of all registers. The result maps a 1-based month to sums per movement type
     * string. Months with no movements are absent from the map, not present with zero.
     */
    override suspend fun sumMovementsByMonthForYear(year: Int): Map<Int, Map<String, Double>> = dbQuery {
        // Borne l'année dans la requête plutôt que de charger tous les mouvements
        val yearCal = java.util.Calendar.getInstance()
        yearCal.set(year, java.util.Calendar.JANUARY, 1, 0, 0, 0); yearCal.set(java.util.Calendar.MILLISECOND, 0)
        val yearStart = yearCal.timeInMillis
        // The end bound includes the final millisecond of the year, so the year range is inclusive
        // on both ends.
        yearCal.set(year, java.util.Calendar.DECEMBER, 31, 23, 59, 59); yearCal.set(java.util.Calendar.MILLISECOND, 999)
        val yearEnd = yearCal.timeInMillis
        val monthCal = java.util.Calendar.getInstance()
        CashMovementsTable
            .select(CashMovementsTable.date, CashMovementsTable.movementType, CashMovementsTable.amount)
            .where { (CashMovementsTable.date greaterEq yearStart) and (CashMovementsTable.date lessEq yearEnd) }
            .toList()
            .groupBy({ row -> monthCal.apply { timeInMillis = row[CashMovementsTable.date] }.get(java.util.Calendar.MONTH) + 1 })
            .mapValues { (_, rows) ->
                rows.groupBy({ it[CashMovementsTable.movementType] })
                    .mapValues { (_, r) -> r.sumOf { it[CashMovementsTable.amount] } }
            }
    }

    /**
     * The comparison is strictly less-than, so a movement dated exactly at beforeMs is excluded.
     * Returns (income, expense), each 0.0 when there are none; other types are ignored.
     */
    override suspend fun sumMovementsBefore(registerId: Int, beforeMs: Long): Pair<Double, Double> = dbQuery {
        val rows = CashMovementsTable
            .select(CashMovementsTable.movementType, CashMovementsTable.amount.sum())
            .where {
                (CashMovementsTable.cashRegisterId eq registerId) and
                (CashMovementsTable.date less beforeMs)
            }
            .groupBy(CashMovementsTable.movementType)
            .associate { row ->
                row[CashMovementsTable.movementType] to (row[CashMovementsTable.amount.sum()] ?: 0.0)
            }
        val income  = rows["INCOME"]  ?: 0.0
        val expense = rows["EXPENSE"] ?: 0.0
        Pair(income, expense)
    }

    /**
     * The type is stored as the enum name, which toMovement turns back with valueOf. Any id on the
     * argument is ignored, createdAt is the insert time, and the register's closed state is not
     * checked.
     */
    override suspend fun insertMovement(movement: CashMovement): Int = dbQuery {
        CashMovementsTable.insert {
            it[cashRegisterId]    = movement.cashRegisterId
            it[date]              = movement.date
            it[movementType]      = movement.type.name
            it[label]             = movement.label
            it[supplier]          = movement.supplier
            it[budgetLabel]       = movement.budgetLabel
            it[amount]            = movement.amount
            it[hasAttachment]     = movement.hasAttachment
            it[notes]             = movement.notes
            it[virtualAccountId]  = movement.virtualAccountId
            it[createdAt]         = System.currentTimeMillis()
        }[CashMovementsTable.id]
    }

    /**
     * An unknown id locks nothing and deletes nothing, without raising an error.
     */
    override suspend fun deleteMovement(id: Int) {
        dbQuery {
            // Verrouille le mouvement avant suppression
            CashMovementsTable.selectAll()
                .where { CashMovementsTable.id eq id }
                .forUpdate()
                .singleOrNull()
            CashMovementsTable.deleteWhere { CashMovementsTable.id eq id }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    override suspend fun computeBalance(registerId: Int): Double = dbQuery {
        val register = CashRegistersTable.selectAll()
            .where { CashRegistersTable.id eq registerId }
            .singleOrNull() ?: return@dbQuery 0.0
        computeBalanceInternal(
            registerId,
            register[CashRegistersTable.initialBalance],
            register[CashRegistersTable.allocatedBudget]
        )
    }

    /**
     * Queries tables directly, so it must run inside a transaction that is already open. Its
     * callers, getRegisterById, getTotalBalance and computeBalance, all call it from within
     * dbQuery.
     */
    private fun computeBalanceInternal(
        registerId: Int,
        initialBalance: Double,
        allocatedBudget: Double
    ): Double {
        // Une seule requête GROUP BY pour les totaux entrées/sorties
        val sums = CashMovementsTable
            .select(CashMovementsTable.movementType, CashMovementsTable.amount.sum())
            .where { CashMovementsTable.cashRegisterId eq registerId }
            .groupBy(CashMovementsTable.movementType)
            .associate { row ->
                row[CashMovementsTable.movementType] to (row[CashMovementsTable.amount.sum()] ?: 0.0)
            }
        val totalIn  = sums["INCOME"]  ?: 0.0
        val totalOut = sums["EXPENSE"] ?: 0.0
        return initialBalance + allocatedBudget + totalIn - totalOut
    }

    /**
     * MovementType.valueOf throws IllegalArgumentException when the stored type is not exactly the
     * name of a MovementType constant, so any row written outside insertMovement must use those
     * exact names.
     */
    private fun toMovement(row: ResultRow) = CashMovement(
        id               = row[CashMovementsTable.id],
        cashRegisterId   = row[CashMovementsTable.cashRegisterId],
        date             = row[CashMovementsTable.date],
        type             = MovementType.valueOf(row[CashMovementsTable.movementType]),
        label            = row[CashMovementsTable.label],
        supplier         = row[CashMovementsTable.supplier],
        budgetLabel      = row[CashMovementsTable.budgetLabel],
        amount           = row[CashMovementsTable.amount],
        hasAttachment    = row[CashMovementsTable.hasAttachment],
        notes            = row[CashMovementsTable.notes],
        virtualAccountId = row[CashMovementsTable.virtualAccountId],
        createdAt        = row[CashMovementsTable.createdAt]
    )
}
