package repository

import db.table.VirtualTransactionsTable
import model.VirtualTransaction
import org.jetbrains.exposed.sql.SqlExpressionBuilder.inList
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.deleteWhere

/** Delete VA transactions by ID and clean up their paired journal entries. */
internal suspend fun Transaction.deleteTransactionsBlock(
    targets: List<VirtualTransaction>,
    ids: List<Int>,
    impl: VirtualAccountRepositoryImpl
) {
    // Journal entry ids come only from targets, so targets must hold the rows for ids; an id
    // absent from targets leaves its journal entry behind.
    VirtualTransactionsTable.deleteWhere { VirtualTransactionsTable.id inList ids }
    // Delete the journal entries paired with the removed transactions.
    for (jeId in targets.mapNotNull { it.journalEntryId }.distinct()) {
        with(impl) { accountingRepo.deleteEntryById(jeId) }
    }
}
