/*
 * Immutable header record for a journal entry; id, entryNumber and createdAt default to zero when
 * not supplied.
 */
package model

data class JournalEntry(
    val id: Int = 0,
    val journalCode: String,
    val entryNumber: Int = 0,
    val date: Long,
    val pieceRef: String,
    val label: String,
    val createdAt: Long = 0
)
