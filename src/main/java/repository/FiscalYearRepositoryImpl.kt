/*
 * Stores one closure row per fiscal year and runs each public call in its own suspended
 * transaction on the IO dispatcher. closeYear inserts or rewrites a year's closureDate and
 * reportANouveau. lockYear then sets the locked flag, after which closeYear leaves that row alone
 * and isDateLocked returns true for timestamps in that year.
 */
package repository

import db.table.FiscalYearClosuresTable
import kotlinx.coroutines.Dispatchers
import model.FiscalYearClosure
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

class FiscalYearRepositoryImpl : FiscalYearRepository {

    /**
     * Each call opens a separate transaction, so two calls made one after another by a caller are
     * not atomic together.
     */
    private suspend fun <T> dbQuery(block: () -> T) =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getAll(): List<FiscalYearClosure> = dbQuery {
        FiscalYearClosuresTable.selectAll()
            .orderBy(FiscalYearClosuresTable.year, SortOrder.DESC)
            .map { toClosure(it) }
    }

    /**
     * Returns null when no row matches the year, and also when several do, because singleOrNull
     * yields null for more than one element.
     */
    override suspend fun getClosure(year: Int): FiscalYearClosure? = dbQuery {
        FiscalYearClosuresTable.selectAll()
            .where { FiscalYearClosuresTable.year eq year }
            .singleOrNull()?.let { toClosure(it) }
    }

    override suspend fun closeYear(year: Int, closureDate: Long, reportANouveau: Double) {
        dbQuery {
            // FOR UPDATE holds this row until the transaction ends, so a concurrent lockYear
            // cannot change the flag between this read and the update below.
            val existing = FiscalYearClosuresTable.selectAll()
                .where { FiscalYearClosuresTable.year eq year }
                .forUpdate()
                .singleOrNull()

            if (existing != null) {
                // A locked year is skipped silently: no exception is thrown and the stored values
                // stay as they were.
                if (existing[FiscalYearClosuresTable.locked]) return@dbQuery
                FiscalYearClosuresTable.update({ FiscalYearClosuresTable.year eq year }) {
                    it[FiscalYearClosuresTable.closureDate] = closureDate
                    it[FiscalYearClosuresTable.reportANouveau] = reportANouveau
                }
            } else {
                FiscalYearClosuresTable.insert {
                    it[FiscalYearClosuresTable.year] = year
                    it[FiscalYearClosuresTable.closureDate] = closureDate
                    it[FiscalYearClosuresTable.reportANouveau] = reportANouveau
                    it[locked] = false
                }
            }
        }
    }

    override suspend fun lockYear(year: Int) {
        val currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        // Only years strictly before the current calendar year in the default time zone can be
        // locked; if the current year is Y, then Y and any later year throw.
        if (year >= currentYear) {
            throw IllegalStateException("Impossible de verrouiller un exercice qui n'est pas encore terminé.")
        }
        dbQuery {
            val updated = FiscalYearClosuresTable.update({ FiscalYearClosuresTable.year eq year }) {
                it[locked] = true
            }
            // Zero updated rows means closeYear was never called for this year.
            if (updated == 0) throw IllegalStateException("Aucune clôture trouvée pour cet exercice — clôturez-le avant de le verrouiller.")
        }
    }

    override suspend fun isDateLocked(dateMs: Long): Boolean = dbQuery {
        // The year comes from the default time zone, so an instant close to the new year may map
        // to either year depending on the machine.
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = dateMs
        val year = cal.get(java.util.Calendar.YEAR)
        FiscalYearClosuresTable.selectAll()
            .where { (FiscalYearClosuresTable.year eq year) and (FiscalYearClosuresTable.locked eq true) }
            .count() > 0
    }

    private fun toClosure(row: ResultRow) = FiscalYearClosure(
        id             = row[FiscalYearClosuresTable.id],
        year           = row[FiscalYearClosuresTable.year].toInt(),
        closureDate    = row[FiscalYearClosuresTable.closureDate].toLong(),
        reportANouveau = row[FiscalYearClosuresTable.reportANouveau].toDouble(),
        locked         = row[FiscalYearClosuresTable.locked]
    )
}
