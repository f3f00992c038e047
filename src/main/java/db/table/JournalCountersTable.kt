/*
 * One row per journal code, keyed by that code, storing the last entry number, which defaults to
 * zero.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object JournalCountersTable : Table("journal_counters") {
    val journalCode = varchar("journal_code", 10)
    val lastEntryNumber = integer("last_entry_number").default(0)

    override val primaryKey = PrimaryKey(journalCode)
}
