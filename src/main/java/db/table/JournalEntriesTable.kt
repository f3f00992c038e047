/*
 * Maps journal_entries: each entry belongs to a journal code and carries a number, a date, a label
 * and an indexed piece reference.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object JournalEntriesTable : Table("journal_entries") {
    val id = integer("id").autoIncrement()
    val journalCode  = varchar("journal_code", 10)
    /**
     * Defaults to 0 when an insert leaves it out.
     */
    val entryNumber  = integer("entry_number").default(0)
    val date         = long("date")
    val pieceRef     = varchar("piece_ref", 100).index()
    val label        = varchar("label", 300)
    val createdAt    = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
