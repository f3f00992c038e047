/*
 * Stores volunteer-work records in a database table and keeps a matching accounting journal entry
 * in step with each record. Every write first asks the fiscal-year repository whether the affected
 * date is locked, then changes the table inside a suspended transaction on the IO dispatcher, then
 * creates or removes the journal entry through the accounting repository. The row and its entry
 * are linked only by the piece reference "BENEVOLAT:<id>", which both the recording and the
 * deletion calls build. Updates and deletes remove the existing entries under that reference
 * before changing or removing the row.
 */
package repository

import accounting.PcgMapping
import db.table.BenevolatTable
import kotlinx.coroutines.Dispatchers
import model.Benevolat
import model.JournalLine
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import java.util.Calendar

class BenevolatRepositoryImpl(
    private val accountingRepo: AccountingRepository,
    private val fiscalYearRepo: FiscalYearRepository
) : BenevolatRepository {

    /**
     * Convenience: check that a Benevolat date is not in a locked fiscal year.
     */
    private suspend fun checkNotLocked(date: Long) {
        // The French message says the fiscal year is closed and locked, so the operation can no
        // longer be modified.
        if (fiscalYearRepo.isDateLocked(date)) throw IllegalStateException(
            "Exercice clôturé et verrouillé : cette opération n'est plus modifiable."
        )
    }

    // ─── CRUD Benevolat ───────────────────────────────────────

    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Newest records come first, ordered by date descending.
     */
    override suspend fun getAll(): List<Benevolat> = dbQuery {
        BenevolatTable.selectAll()
            .orderBy(BenevolatTable.date, SortOrder.DESC)
            .map { it.toBenevolat() }
    }

    /**
     * Returns null when no row has this id.
     */
    override suspend fun getById(id: Int): Benevolat? = dbQuery {
        BenevolatTable.selectAll()
            .where { BenevolatTable.id eq id }
            .singleOrNull()
            ?.toBenevolat()
    }

    /**
     * The lock check runs before anything is written, so a locked date inserts neither a row nor a
     * journal entry.
     */
    override suspend fun insert(item: Benevolat): Int {
        checkNotLocked(item.date)

        // Phase 1 — persist the row
        val id = dbQuery {
            // The id comes from the key the database generates, and the journal reference is built
            // from that id.
            BenevolatTable.insert {
                it[date] = item.date
                it[description] = item.description
                it[heures] = item.heures
                it[tauxHoraire] = item.tauxHoraire
                it[notes] = item.notes
                // createdAt is set only here, and update never changes it.
                it[createdAt] = System.currentTimeMillis()
            }[BenevolatTable.id]
        }

        // Phase 2 — record journal entry outside the transaction
        recordJournalEntry(id, item)

        return id
    }

    override suspend fun update(item: Benevolat) {
        // An unknown id returns silently without checking locks or touching the journal.
        val before = getById(item.id) ?: return
        checkNotLocked(before.date) // block MODIFY if original date is locked
        checkNotLocked(item.date)   // block MOVE into a locked period

        // Drop the previous journal entries for this item before re-recording
        accountingRepo.deleteEntriesByPieceRef("BENEVOLAT:${item.id}")
        // The old entries are already gone at this point, so if the new valorisation is zero or
        // below, the record is left with no journal entry at all.
        dbQuery {
            BenevolatTable.update({ BenevolatTable.id eq item.id }) {
                it[date] = item.date
                it[description] = item.description
                it[heures] = item.heures
                it[tauxHoraire] = item.tauxHoraire
                it[notes] = item.notes
            }
        }

        // Re-record with new values if valorisation > 0
        recordJournalEntry(item.id, item)
    }

    /**
     * The lock is checked against the stored date, not against a date supplied by the caller.
     */
    override suspend fun delete(id: Int) {
        val item = getById(id) ?: return // nothing to delete
        checkNotLocked(item.date)
        accountingRepo.deleteEntriesByPieceRef("BENEVOLAT:$id")
        dbQuery {
            BenevolatTable.deleteWhere { BenevolatTable.id eq id }
        }
    }

    /**
     * Both bounds are inclusive. Each match goes through delete, which re-reads the row and checks
     * the lock, so a locked item throws and stops the loop after the earlier items are already
     * deleted.
     */
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val ids = dbQuery {
            BenevolatTable
                .selectAll()
                .where { (BenevolatTable.date greaterEq startMs) and (BenevolatTable.date lessEq endMs) }
                .map { it[BenevolatTable.id] }
        }
        for (id in ids) {
            delete(id)
        }
    }

    /**
     * The year bounds use the default time zone, running from January 1 00:00:00.000 to December
     * 31 23:59:59.999 local time.
     */
    override suspend fun getTotalValorisationForYear(year: Int): Double {
        val cal = Calendar.getInstance()
        cal.set(year, Calendar.JANUARY, 1, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
        val yearStart = cal.timeInMillis
        cal.set(year, Calendar.DECEMBER, 31, 23, 59, 59); cal.set(Calendar.MILLISECOND, 999)
        val yearEnd = cal.timeInMillis

        // Every row is loaded and filtered in memory rather than filtered in the query.
        return getAll().filter { it.date in yearStart..yearEnd }.sumOf { it.valorisation }
    }

    // ─── Écritures comptables automatiques ──────────────────

    private suspend fun recordJournalEntry(id: Int, item: Benevolat) {
        // Only auto-record if there's a valorisation > 0
        if (item.valorisation <= 0) return

        // The debit to the charge account and the credit to the income account carry the same
        // amount, so the entry balances. For example, a valorisation of 150.0 gives debit 150.0
        // and credit 150.0.
        accountingRepo.recordEntry(
            journalCode = "OD",
            date = item.date,
            pieceRef = "BENEVOLAT:$id",
            label = "Contribution volontaire — ${item.description}",
            lines = listOf(
                // Débit : compte de charge bénévolat
                JournalLine(
                    accountNumber = PcgMapping.BENEVOLAT_CHARGE.number,
                    accountLabel = PcgMapping.BENEVOLAT_CHARGE.label,
                    debit = item.valorisation,
                    credit = 0.0,
                    label = item.description,
                ),
                // Crédit : compte de produit bénévolat
                JournalLine(
                    accountNumber = PcgMapping.BENEVOLAT_PRODUIT.number,
                    accountLabel = PcgMapping.BENEVOLAT_PRODUIT.label,
                    debit = 0.0,
                    credit = item.valorisation,
                    label = item.description,
                ),
            )
        )
    }

    /**
     * Copies each column into the model, and valorisation is not read from the table here.
     */
    private fun ResultRow.toBenevolat() = Benevolat(
        id = this[BenevolatTable.id],
        date = this[BenevolatTable.date],
        description = this[BenevolatTable.description],
        heures = this[BenevolatTable.heures],
        tauxHoraire = this[BenevolatTable.tauxHoraire],
        notes = this[BenevolatTable.notes],
        createdAt = this[BenevolatTable.createdAt],
    )
}
