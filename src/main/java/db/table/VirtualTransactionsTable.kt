/*
 * Declares the Exposed mapping for the virtual_transactions table; each row records an amount and
 * a direction on one virtual account, whose id it references, plus the type and id of its source.
 */
package db.table

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Table.PrimaryKey

/**
 * Transactions virtuelles sur les comptes virtuels.
 * Chaque ligne peut être liée à une écriture du journal via journalEntryId.
 */
object VirtualTransactionsTable : Table("virtual_transactions") {
    val id             = integer("id").autoIncrement()
    val accountId      = integer("account_id").references(VirtualAccountsTable.id)
    val amount         = double("amount")
    val direction      = varchar("direction", 10)
    val sourceType     = varchar("source_type", 30)
    val sourceId       = integer("source_id")
    val label          = varchar("label", 300)
    val date           = long("date")
    val createdAt      = long("created_at")
    val importBatchId  = integer("import_batch_id").nullable()
    val journalEntryId = integer("journal_entry_id").nullable()

    override val primaryKey = PrimaryKey(id)

    /**
     * Both indexes are non-unique, so many rows may share one source type and id pair, or one
     * import batch id.
     */
    init {
        index(false, sourceType, sourceId)
        index(false, importBatchId)
    }
}
