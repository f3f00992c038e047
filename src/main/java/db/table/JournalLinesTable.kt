package db.table

import org.jetbrains.exposed.sql.Table

/**
 * Lignes débit/crédit d'une écriture (double-entrée).
 */
object JournalLinesTable : Table("journal_lines") {
    val id = integer("id").autoIncrement()
    /**
     * Indexed because lines are looked up by their entry.
     */
    val entryId = integer("entry_id").references(JournalEntriesTable.id).index()
    val accountNumber = varchar("account_number", 10).index()
    val accountLabel = varchar("account_label", 200)
    /**
     * Both default to 0.0, so an insert that sets only one side leaves the other at zero. Amounts
     * are doubles, not decimals.
     */
    val debit = double("debit").default(0.0)
    val credit = double("credit").default(0.0)
    val label = varchar("label", 300)
    // Compte auxiliaire
    val auxNum = varchar("aux_num", 100).nullable()
    val auxLabel = varchar("aux_label", 200).nullable()
    // Date de pointage bancaire (rapprochement) — null si non pointée
    val pointageDate = long("pointage_date").nullable()
    override val primaryKey = PrimaryKey(id)
}
