/*
 * Declares suspend operations over the chart of accounts and journal entries, whose lines are
 * queried by entry, account number, date range or piece reference.
 */
package repository

import model.ChartOfAccount
import model.JournalEntry
import model.JournalLine

interface AccountingRepository {
    suspend fun getAllAccounts(): List<ChartOfAccount>
    suspend fun getOrCreateAccount(number: String, label: String, classe: Int): ChartOfAccount
    suspend fun recordEntry(journalCode: String, date: Long, pieceRef: String, label: String, lines: List<JournalLine>): Int
    suspend fun getEntries(): List<JournalEntry>
    suspend fun getLines(entryId: Int): List<JournalLine>
    suspend fun getLinesByAccountNumber(accountNumber: String): List<JournalLine>
    /**
     * Takes the ids of several lines and one pointage date for all of them.
     */
    suspend fun markLinesPointed(lineIds: List<Int>, pointageDate: Long)
    suspend fun getLinesInRange(startMs: Long, endMs: Long): List<JournalLine>
    suspend fun hasEntryWithPieceRef(pieceRef: String): Boolean
    suspend fun getAllPieceRefs(): Set<String>
    suspend fun getEntryDateByPieceRef(pieceRef: String): Long?
    suspend fun deleteEntriesByPieceRef(pieceRef: String)
    suspend fun deleteEntryById(entryId: Int)
    /**
     * asOfDate defaults to null, so callers may omit it.
     */
    suspend fun getAccountBalance(accountNumber: String, asOfDate: Long? = null): Double
    suspend fun getLinesByPieceRef(pieceRef: String): List<JournalLine>
}
