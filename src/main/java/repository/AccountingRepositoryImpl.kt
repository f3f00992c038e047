/*
 * Stores a double-entry ledger in relational tables through Exposed: a chart of accounts, a
 * numbering counter per journal code, journal entries, and the debit and credit lines of each
 * entry. Every public method does its database work inside one suspended transaction on the IO
 * dispatcher, through dbQuery. Multi-step writes such as recordEntry and the deletions therefore
 * commit or roll back as a whole. recordEntry checks the lines in memory, creates any missing
 * accounts, advances the journal counter under a row lock, inserts the entry header, then inserts
 * its lines under the generated entry id. Reads turn result rows into model objects through the
 * three private converters at the end.
 */
package repository

import db.table.ChartOfAccountsTable
import db.table.JournalCountersTable
import db.table.JournalEntriesTable
import db.table.JournalLinesTable
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import model.ChartOfAccount
import model.JournalEntry
import model.JournalLine
import org.jetbrains.exposed.sql.JoinType
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

/**
 * Implémentation Exposed du pont comptable.
 *
 * Balance d'un compte sans ligne → 0.0 (`?.get(sum) ?: 0.0`) ;
 * cf [AccountingRepository.getAccountBalance].
 */
class AccountingRepositoryImpl : AccountingRepository {

    /**
     * Each call opens its own transaction on Dispatchers.IO, so an exception thrown inside block
     * rolls back everything block wrote.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * The sort uses the text account number, so order follows the database's string comparison;
     * for example "401" comes before "5".
     */
    override suspend fun getAllAccounts(): List<ChartOfAccount> = dbQuery {
        ChartOfAccountsTable.selectAll()
            .orderBy(ChartOfAccountsTable.number)
            .map { it.toChartOfAccount() }
    }

    /**
     * Reads the account row with FOR UPDATE, then inserts it only if no row was found; both steps
     * happen in the same transaction.
     */
    override suspend fun getOrCreateAccount(number: String, label: String, classe: Int): ChartOfAccount =
        dbQuery {
            val existing = ChartOfAccountsTable.selectAll()
                .where { ChartOfAccountsTable.number eq number }
                .forUpdate()
                .singleOrNull()
            // An account that already exists is returned as stored, and the label and classe
            // arguments are ignored. A new account is built from the arguments and the generated
            // id, without reading it back.
            if (existing != null) existing.toChartOfAccount()
            else {
                val id = ChartOfAccountsTable.insert {
                    it[ChartOfAccountsTable.number] = number
                    it[ChartOfAccountsTable.label] = label
                    it[ChartOfAccountsTable.classe] = classe
                    it[ChartOfAccountsTable.createdAt] = System.currentTimeMillis()
                } get ChartOfAccountsTable.id
                ChartOfAccount(id, number, label, classe)
            }
        }

    /**
     * Returns the generated id of the entry. The requires below run before any transaction opens,
     * so invalid input throws IllegalArgumentException and leaves the database unchanged.
     */
    override suspend fun recordEntry(
        journalCode: String,
        date: Long,
        pieceRef: String,
        label: String,
        lines: List<JournalLine>,
    ): Int {
        // Validation de l'équilibre et des lignes avant toute écriture en base.
        val totalDebit = lines.sumOf { it.debit }
        val totalCredit = lines.sumOf { it.credit }
        // The totals may differ by less than 0.01 to allow for floating-point error: debit 100.004
        // against credit 100.0 passes, while 100.02 against 100.0 fails.
        require(abs(totalDebit - totalCredit) < 0.01) {
            "Écriture comptable non équilibrée pour '$label' ($pieceRef) : " +
                "débit=$totalDebit crédit=$totalCredit"
        }
        // An empty list passes the balance check, since 0.0 minus 0.0 is 0, so this separate check
        // is what rejects it.
        require(lines.isNotEmpty()) { "Une écriture comptable doit avoir au moins une ligne ($pieceRef)" }
        // A line may carry a debit or a credit, but not both. A line with both amounts at 0.0
        // still passes.
        lines.forEach { line ->
            require(!(line.debit > 0.0 && line.credit > 0.0)) {
                "Une ligne d'écriture ne peut pas avoir à la fois un débit et un crédit " +
                        "(compte ${line.accountNumber}, '$label')"
            }
        }

        // Account creation, the counter update, the header and the lines share one transaction, so
        // a failed line insert also undoes the counter increment.
        return dbQuery {
            // Les comptes absents du plan comptable sont créés à la volée, avec le
            // libellé de la ligne et une classe tirée du premier chiffre (4 par défaut).
            lines.forEach { line ->
                val existing = ChartOfAccountsTable.selectAll()
                    .where { ChartOfAccountsTable.number eq line.accountNumber }
                    .singleOrNull()
                // Accounts that already exist keep their stored label. If the same new account
                // number appears twice in lines, the first pass inserts it and the second pass
                // finds it, because both run in the same transaction. The class comes from the
                // first character: "512000" gives 5, and "ABC" gives 4.
                if (existing == null) {
                    ChartOfAccountsTable.insert {
                        it[ChartOfAccountsTable.number] = line.accountNumber
                        it[ChartOfAccountsTable.label] = line.accountLabel
                        it[ChartOfAccountsTable.classe] =
                            line.accountNumber.take(1).toIntOrNull() ?: 4
                        it[ChartOfAccountsTable.createdAt] = System.currentTimeMillis()
                    }
                }
            }

            // Compteur de numérotation par code journal, lu avec verrou (FOR UPDATE),
            // créé s'il n'existe pas encore.
            val counterRow = JournalCountersTable.selectAll()
                .where { JournalCountersTable.journalCode eq journalCode }
                .forUpdate()
                .singleOrNull()
            // An absent counter starts the numbering at 1, and a stored 41 gives 42. The FOR
            // UPDATE lock on an existing counter row lasts until commit, so concurrent entries for
            // the same journal code take numbers one after another.
            val nextNumber = (counterRow?.get(JournalCountersTable.lastEntryNumber) ?: 0) + 1
            if (counterRow != null) {
                @Suppress("DEPRECATION")
                JournalCountersTable.update(
                    where = { JournalCountersTable.journalCode eq journalCode },
                ) { it[lastEntryNumber] = nextNumber }
            } else {
                JournalCountersTable.insert {
                    it[JournalCountersTable.journalCode] = journalCode
                    it[JournalCountersTable.lastEntryNumber] = nextNumber
                }
            }

            // entryNumber is the sequence number within the journal. The id generated by the table
            // becomes the foreign key for the lines and is the value returned.
            val entryId = JournalEntriesTable.insert {
                it[JournalEntriesTable.journalCode] = journalCode
                it[JournalEntriesTable.entryNumber] = nextNumber
                it[JournalEntriesTable.date] = date
                it[JournalEntriesTable.pieceRef] = pieceRef
                it[JournalEntriesTable.label] = label
                it[JournalEntriesTable.createdAt] = System.currentTimeMillis()
            } get JournalEntriesTable.id

            // Lines are inserted in input order. The id, entryId and pointageDate of each input
            // line are not written; every line takes the new entryId.
            lines.forEach { line ->
                JournalLinesTable.insert {
                    it[JournalLinesTable.entryId] = entryId
                    it[JournalLinesTable.accountNumber] = line.accountNumber
                    it[JournalLinesTable.accountLabel] = line.accountLabel
                    it[JournalLinesTable.debit] = line.debit
                    it[JournalLinesTable.credit] = line.credit
                    it[JournalLinesTable.label] = line.label
                    it[JournalLinesTable.auxNum] = line.auxNum
                    it[JournalLinesTable.auxLabel] = line.auxLabel
                }
            }
            entryId
        }
    }

    /**
     * Entries come newest first. Entries sharing the same date follow no defined order.
     */
    override suspend fun getEntries(): List<JournalEntry> = dbQuery {
        JournalEntriesTable.selectAll()
            .orderBy(JournalEntriesTable.date, org.jetbrains.exposed.sql.SortOrder.DESC)
            .map { it.toJournalEntry() }
    }

    /**
     * No ordering is applied, so lines come back in whatever order the database returns them.
     */
    override suspend fun getLines(entryId: Int): List<JournalLine> = dbQuery {
        JournalLinesTable.selectAll()
            .where { JournalLinesTable.entryId eq entryId }
            .map { it.toJournalLine() }
    }

    override suspend fun getLinesByAccountNumber(accountNumber: String): List<JournalLine> = dbQuery {
        JournalLinesTable.selectAll()
            .where { JournalLinesTable.accountNumber eq accountNumber }
            .map { it.toJournalLine() }
    }

    /**
     * Ids with no matching line are skipped without error, and the number of updated rows is not
     * returned.
     */
    override suspend fun markLinesPointed(lineIds: List<Int>, pointageDate: Long) {
        dbQuery {
            // Seule la date de pointage des lignes est modifiée.
            @Suppress("DEPRECATION")
            JournalLinesTable.update(where = { JournalLinesTable.id inList lineIds }) {
                it[JournalLinesTable.pointageDate] = pointageDate
            }
        }
    }

    /**
     * Several entries may share a piece reference; any match at all gives true.
     */
    override suspend fun hasEntryWithPieceRef(pieceRef: String): Boolean = dbQuery {
        JournalEntriesTable.selectAll()
            .where { JournalEntriesTable.pieceRef eq pieceRef }
            .count() > 0
    }

    /**
     * withDistinct drops repeated references in SQL, and toSet removes any that remain.
     */
    override suspend fun getAllPieceRefs(): Set<String> = dbQuery {
        JournalEntriesTable.select(JournalEntriesTable.pieceRef).withDistinct()
            .map { it[JournalEntriesTable.pieceRef] }
            .toSet()
    }

    /**
     * When several entries share the reference, the latest date wins; with no match the result is
     * null.
     */
    override suspend fun getEntryDateByPieceRef(pieceRef: String): Long? = dbQuery {
        JournalEntriesTable.selectAll()
            .where { JournalEntriesTable.pieceRef eq pieceRef }
            .orderBy(JournalEntriesTable.date, org.jetbrains.exposed.sql.SortOrder.DESC)
            .firstOrNull()
            ?.get(JournalEntriesTable.date)
    }

    /**
     * The lines of every matching entry are deleted before the entries themselves, so no line is
     * left pointing at a removed entry. All the deletes share one transaction.
     */
    override suspend fun deleteEntriesByPieceRef(pieceRef: String) {
        dbQuery {
            val entryIds = JournalEntriesTable.selectAll()
                .where { JournalEntriesTable.pieceRef eq pieceRef }
                .map { it[JournalEntriesTable.id] }
            entryIds.forEach { entryId ->
                JournalLinesTable.deleteWhere { JournalLinesTable.entryId eq entryId }
            }
            JournalEntriesTable.deleteWhere { JournalEntriesTable.pieceRef eq pieceRef }
        }
    }

    override suspend fun deleteEntryById(entryId: Int) {
        dbQuery {
            // Same order as above: lines first, then the entry. An unknown id deletes nothing and
            // raises no error.
            JournalLinesTable.deleteWhere { JournalLinesTable.entryId eq entryId }
            JournalEntriesTable.deleteWhere { JournalEntriesTable.id eq entryId }
        }
    }

    /**
     * Both bounds are inclusive: with startMs 1000 and endMs 2000, an entry dated exactly 2000 is
     * included. The join condition comes from the reference declared between the two tables.
     */
    override suspend fun getLinesInRange(startMs: Long, endMs: Long): List<JournalLine> = dbQuery {
        (JournalLinesTable innerJoin JournalEntriesTable)
            .selectAll()
            .where {
                (JournalEntriesTable.date greaterEq startMs) and (JournalEntriesTable.date lessEq endMs)
            }
            .map { it.toJournalLine() }
    }

    /**
     * Looks up the entry ids first. When there are none it returns at once, instead of querying
     * with an empty IN list.
     */
    override suspend fun getLinesByPieceRef(pieceRef: String): List<JournalLine> = dbQuery {
        val entryIds = JournalEntriesTable.selectAll()
            .where { JournalEntriesTable.pieceRef eq pieceRef }
            .map { it[JournalEntriesTable.id] }
        if (entryIds.isEmpty()) emptyList()
        else JournalLinesTable.selectAll()
            .where { JournalLinesTable.entryId inList entryIds }
            .map { it.toJournalLine() }
    }

    /**
     * Computes the balance as the sum of debits minus the sum of credits. For example, debits of
     * 500 and credits of 200 give 300, and an account with more credit than debit comes out
     * negative. A null asOfDate counts every line; otherwise only lines of entries dated up to
     * asOfDate, inclusive, are counted.
     */
    override suspend fun getAccountBalance(accountNumber: String, asOfDate: Long?): Double = dbQuery {
        val debitSum = JournalLinesTable.debit.sum()
        val creditSum = JournalLinesTable.credit.sum()
        val row = if (asOfDate == null) {
            JournalLinesTable.select(debitSum, creditSum)
                .where { JournalLinesTable.accountNumber eq accountNumber }
                .singleOrNull()
        } else {
            JournalLinesTable.join(
                JournalEntriesTable,
                JoinType.INNER,
                JournalLinesTable.entryId,
                JournalEntriesTable.id,
            )
                .select(debitSum, creditSum)
                .where {
                    (JournalLinesTable.accountNumber eq accountNumber) and
                        (JournalEntriesTable.date lessEq asOfDate)
                }
                .singleOrNull()
        }
        // SUM over no matching rows yields NULL, so an account with no lines in range gets 0.0 on
        // both sides.
        val debit = row?.get(debitSum) ?: 0.0
        val credit = row?.get(creditSum) ?: 0.0
        debit - credit
    }

    /**
     * Copies every column of a chart-of-accounts row, createdAt included, into the model.
     */
    private fun org.jetbrains.exposed.sql.ResultRow.toChartOfAccount() = ChartOfAccount(
        id = this[ChartOfAccountsTable.id],
        number = this[ChartOfAccountsTable.number],
        label = this[ChartOfAccountsTable.label],
        classe = this[ChartOfAccountsTable.classe],
        createdAt = this[ChartOfAccountsTable.createdAt],
    )

    private fun org.jetbrains.exposed.sql.ResultRow.toJournalEntry() = JournalEntry(
        id = this[JournalEntriesTable.id],
        journalCode = this[JournalEntriesTable.journalCode],
        entryNumber = this[JournalEntriesTable.entryNumber],
        date = this[JournalEntriesTable.date],
        pieceRef = this[JournalEntriesTable.pieceRef],
        label = this[JournalEntriesTable.label],
        createdAt = this[JournalEntriesTable.createdAt],
    )

    /**
     * Also used on rows from the lines-entries join in getLinesInRange, and reads only
     * JournalLinesTable columns, so the join adds no extra fields.
     */
    private fun org.jetbrains.exposed.sql.ResultRow.toJournalLine() = JournalLine(
        id = this[JournalLinesTable.id],
        entryId = this[JournalLinesTable.entryId],
        accountNumber = this[JournalLinesTable.accountNumber],
        accountLabel = this[JournalLinesTable.accountLabel],
        debit = this[JournalLinesTable.debit],
        credit = this[JournalLinesTable.credit],
        label = this[JournalLinesTable.label],
        auxNum = this[JournalLinesTable.auxNum],
        auxLabel = this[JournalLinesTable.auxLabel],
        pointageDate = this[JournalLinesTable.pointageDate],
    )
}
