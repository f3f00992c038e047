/*
 * Stores miscellaneous revenue rows in an Exposed table and keeps a virtual-account credit and any
 * PCA accounting entries in step with each row. Insert writes the row and credits the
 * REVENUS_DIVERS virtual account, tagging the credit with source type "REVENU_DIVERS" and the row
 * id. Update and delete use that tag to remove the credit, remove PCA entries for the row's stored
 * year, and then rewrite or remove the row. Every query runs in a transaction on Dispatchers.IO.
 * Bulk deletes first collect the ids and then delete each one in its own transaction.
 */
package repository

import androidx.compose.runtime.internal.StabilityInferred
import db.table.RevenusDiversTable
import kotlinx.coroutines.Dispatchers
import model.PaymentMethod
import model.RevenuDivers
import model.RevenuDiversCategory
import model.VirtualAccountType
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

/**
 * The accounting and fiscal-year repositories are reached only through reversePcaEntries, while
 * the virtual-account repository is used by insert, update and delete.
 */
@StabilityInferred(parameters = 1)
class RevenusDiversRepositoryImpl(
    private val virtualAccountRepo: VirtualAccountRepository,
    private val accountingRepo: AccountingRepository,
    private val fiscalYearRepo: FiscalYearRepository,
) : RevenusDiversRepository {

    // ⭐ RAISON : dbQuery dédié pour s'assurer que toutes les requêtes tournent sur Dispatchers.IO
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Throws IllegalStateException for a date in a locked fiscal year, and the enclosing Exposed
     * transaction then rolls back. It is called only from reversePcaEntries, so only PCA entry
     * dates are checked, not the revenue's own date.
     */
    private suspend fun checkNotLocked(date: Long) {
        if (fiscalYearRepo.isDateLocked(date)) {
            throw IllegalStateException("Exercice clôturé et verrouillé : cette opération n'est plus modifiable.")
        }
    }

    /**
     * Uses the JVM default time zone, so the result is the local calendar year of the timestamp.
     */
    private fun yearOf(ms: Long): Int {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = ms }
        return cal.get(java.util.Calendar.YEAR)
    }

    /** Supprime les écritures PCA liées à ce revenu (les deux pieceRefs : allocation + extourne). */
    private suspend fun reversePcaEntries(oldRevenu: RevenuDivers, id: Int) {
        // The year comes from the stored (old) record, so refs match the PCA entries booked for
        // the year the revenue was in before this change.
        val year = yearOf(oldRevenu.date)
        val refs = listOf(
            "REVENU_DIVERS_PCA:$id:$year",
            "REVENU_DIVERS_PCA_REVERSAL:$id:$year"
        )
        // Each ref is deleted only if it exists, and only after its entry date passes the lock
        // check. A null entry date skips the check. A lock on either ref aborts the whole caller
        // transaction.
        refs.forEach { ref ->
            if (accountingRepo.hasEntryWithPieceRef(ref)) {
                val eDate = accountingRepo.getEntryDateByPieceRef(ref)
                if (eDate != null) checkNotLocked(eDate)
                accountingRepo.deleteEntriesByPieceRef(ref)
            }
        }
    }

    /**
     * Newest dates come first.
     */
    override suspend fun getAll(): List<RevenuDivers> = dbQuery {
        RevenusDiversTable
            .selectAll()
            .orderBy(RevenusDiversTable.date, SortOrder.DESC)
            .map { it.toRevenu() }
    }

    // ════════════════════════════════════════════════════════════════════
    //  INSERT
    // ════════════════════════════════════════════════════════════════════
    override suspend fun insert(revenu: RevenuDivers): Int = newSuspendedTransaction(Dispatchers.IO) {
        // createdAt is stamped here and never touched by update; the generated id becomes both the
        // return value and the credit's sourceId.
        val id = RevenusDiversTable.insert {
            it[amount]                   = revenu.amount
            it[category]                 = revenu.category.name
            it[date]                     = revenu.date
            it[paymentMethod]            = revenu.paymentMethod.name
            it[bankDepositDate]          = revenu.bankDepositDate
            it[periodeCouverteDebutMois] = revenu.periodeCouverteDebutMois
            it[periodeCouverteDureeMois] = revenu.periodeCouverteDureeMois
            it[importBatchId]            = revenu.importBatchId
            it[notes]                    = revenu.notes
            it[createdAt]                = System.currentTimeMillis()
        }[RevenusDiversTable.id]

        // Running getOrCreate and credit in the same transaction as the insert means a failure in
        // either also drops the new row.
        val account = virtualAccountRepo.getOrCreate(
            VirtualAccountType.REVENUS_DIVERS, "REVENUS_DIVERS", "Revenus divers"
        )
        virtualAccountRepo.credit(
            accountId  = account.id,
            amount     = revenu.amount,
            sourceType = "REVENU_DIVERS",
            sourceId   = id,
            label      = revenu.category.label,
            date       = revenu.date
        )
        id
    }

    // ════════════════════════════════════════════════════════════════════
    //  UPDATE
    // ════════════════════════════════════════════════════════════════════
    override suspend fun update(revenu: RevenuDivers) {
        newSuspendedTransaction(Dispatchers.IO) {
            // The old credit is removed before the new one is posted. If the amount goes from 100
            // to 150, the 100 credit is deleted and a 150 credit added, rather than both
            // remaining.
            virtualAccountRepo.deleteBySource("REVENU_DIVERS", revenu.id)
            // forUpdate locks the row for the rest of the transaction. If the id has no row, PCA
            // removal is skipped and the update below matches nothing.
            val oldRevenu = RevenusDiversTable.selectAll().where { RevenusDiversTable.id eq revenu.id }.forUpdate().singleOrNull()?.toRevenu()
            oldRevenu?.let { reversePcaEntries(it, revenu.id) }
            // importBatchId and createdAt are not set, so they keep their stored values.
            RevenusDiversTable.update({ RevenusDiversTable.id eq revenu.id }) {
                it[amount]                   = revenu.amount
                it[category]                 = revenu.category.name
                it[date]                     = revenu.date
                it[paymentMethod]            = revenu.paymentMethod.name
                it[bankDepositDate]          = revenu.bankDepositDate
                it[periodeCouverteDebutMois] = revenu.periodeCouverteDebutMois
                it[periodeCouverteDureeMois] = revenu.periodeCouverteDureeMois
                it[notes]                    = revenu.notes
            }

            val account = virtualAccountRepo.getOrCreate(
                VirtualAccountType.REVENUS_DIVERS, "REVENUS_DIVERS", "Revenus divers"
            )
            virtualAccountRepo.credit(
                accountId  = account.id,
                amount     = revenu.amount,
                sourceType = "REVENU_DIVERS",
                sourceId   = revenu.id,
                label      = revenu.category.label,
                date       = revenu.date
            )
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  DELETE
    // ════════════════════════════════════════════════════════════════════
    override suspend fun delete(id: Int) {
        newSuspendedTransaction(Dispatchers.IO) {
            // Lecture avant suppression PCA et solde virtuel
            val oldRevenu = RevenusDiversTable.selectAll().where { RevenusDiversTable.id eq id }.singleOrNull()?.toRevenu()
            virtualAccountRepo.deleteBySource("REVENU_DIVERS", id)
            oldRevenu?.let { reversePcaEntries(it, id) }
            // The result is discarded; the select is there only to take a row lock before the
            // delete.
            RevenusDiversTable.selectAll().where { RevenusDiversTable.id eq id }.forUpdate().singleOrNull()
            RevenusDiversTable.deleteWhere { RevenusDiversTable.id eq id }
        }
    }

    /**
     * sum() is null on an empty table, which becomes 0.0.
     */
    override suspend fun sumTotal(): Double = dbQuery {
        RevenusDiversTable.amount.sum()
            .let { sum -> RevenusDiversTable.select(sum).singleOrNull()?.get(sum) ?: 0.0 }
    }

    override suspend fun markDeposited(id: Int, depositDate: Long) {
        dbQuery {
            // Locks the row, then changes only the deposit date; virtual-account credits and
            // accounting entries are left as they are.
            RevenusDiversTable.selectAll().where { RevenusDiversTable.id eq id }.forUpdate().singleOrNull()
            RevenusDiversTable.update({ RevenusDiversTable.id eq id }) {
                it[bankDepositDate] = depositDate
            }
        }
    }

    /**
     * Matches the stored string "CASH", which is what insert writes from PaymentMethod.name. A row
     * whose stored method is unreadable is mapped to CASH by toRevenu but is not counted here.
     */
    override suspend fun sumCashToDeposit(): Double = dbQuery {
        // Somme des revenus espèces non encore déposés en banque
        RevenusDiversTable.amount.sum()
            .let { sum ->
                RevenusDiversTable.select(sum)
                    .where {
                        (RevenusDiversTable.paymentMethod eq "CASH") and
                                RevenusDiversTable.bankDepositDate.isNull()
                    }
                    .singleOrNull()?.get(sum) ?: 0.0
            }
    }

    // Suppression par lot d'import
    override suspend fun deleteByBatch(batchId: Int) {
        // Because ids are collected first and each delete commits separately, a failure partway
        // (for example a locked fiscal year) leaves earlier deletions committed.
        val ids: List<Int> = dbQuery {
            RevenusDiversTable.selectAll().where { RevenusDiversTable.importBatchId eq batchId }
                .map { it[RevenusDiversTable.id] }
        }

        // Each delete call manages its own transaction.
        ids.forEach { id -> delete(id) }
    }

    // Suppression globale (purge)
    override suspend fun deleteAll() {
        // Uses the full range from 0 to Long.MAX_VALUE, so every row goes through delete and has
        // its credit and PCA entries removed.
        deleteByDateRange(0, Long.MAX_VALUE)
    }

    // Suppression par plage de dates
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        // Both bounds are inclusive.
        val ids: List<Int> = dbQuery {
            RevenusDiversTable.selectAll()
                .where {
                    (RevenusDiversTable.date greaterEq startMs) and
                            (RevenusDiversTable.date lessEq endMs)
                }
                .map { it[RevenusDiversTable.id] }
        }
        // Each delete call manages its own transaction.
        ids.forEach { id -> delete(id) }
    }

    // Somme annuelle
    override suspend fun sumByYear(year: Int): Double {
        // Builds [1 Jan year 00:00, 1 Jan year+1 00:00) in local time, with an exclusive end. For
        // year 2024 a revenue at 2025-01-01 00:00 is excluded. Milliseconds stay 0 from the
        // earlier set.
        val cal = java.util.Calendar.getInstance()
        cal.set(year, java.util.Calendar.JANUARY, 1, 0, 0, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.set(year + 1, java.util.Calendar.JANUARY, 1, 0, 0, 0)
        val end = cal.timeInMillis
        return dbQuery {
            RevenusDiversTable.amount.sum()
                .let { sum ->
                    RevenusDiversTable.select(sum)
                        .where { (RevenusDiversTable.date greaterEq start) and (RevenusDiversTable.date less end) }
                        .singleOrNull()?.get(sum) ?: 0.0
                }
        }
    }

    // Somme mensuelle
    override suspend fun sumByMonth(year: Int, month: Int): Double {
        // If month is 2 and year is 2024, start is 1 Feb 00:00:00.000.
        val cal = java.util.Calendar.getInstance()
        // month est en base 1 (janvier = 1) dans l'appel
        cal.set(year, month - 1, 1, 0, 0, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        // getActualMaximum is read after the first set, so it reflects the target month. For
        // February 2024 that is 29, giving an inclusive end of 29 Feb 23:59:59.999.
        cal.set(year, month - 1, cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), 23, 59, 59)
        cal.set(java.util.Calendar.MILLISECOND, 999)
        val end = cal.timeInMillis
        return dbQuery {
            RevenusDiversTable.amount.sum()
                .let { sum ->
                    RevenusDiversTable.select(sum)
                        .where { (RevenusDiversTable.date greaterEq start) and (RevenusDiversTable.date lessEq end) }
                        .singleOrNull()?.get(sum) ?: 0.0
                }
        }
    }

    /**
     * Unrecognised stored names fall back to AUTRE for the category and CASH for the payment
     * method instead of throwing, so a bad value never stops getAll.
     */
    private fun ResultRow.toRevenu() = RevenuDivers(
        id                     = this[RevenusDiversTable.id],
        amount                 = this[RevenusDiversTable.amount],
        category               = runCatching {
            RevenuDiversCategory.valueOf(this[RevenusDiversTable.category])
        }.getOrElse { RevenuDiversCategory.AUTRE },
        date                   = this[RevenusDiversTable.date],
        paymentMethod          = runCatching {
            PaymentMethod.valueOf(this[RevenusDiversTable.paymentMethod])
        }.getOrElse { PaymentMethod.CASH },
        bankDepositDate        = this[RevenusDiversTable.bankDepositDate],
        periodeCouverteDebutMois = this[RevenusDiversTable.periodeCouverteDebutMois],
        periodeCouverteDureeMois = this[RevenusDiversTable.periodeCouverteDureeMois],
        importBatchId          = this[RevenusDiversTable.importBatchId],
        notes                  = this[RevenusDiversTable.notes],
        createdAt              = this[RevenusDiversTable.createdAt]
    )
}
