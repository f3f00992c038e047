/*
 * Stores and reads invoices in InvoicesTable with Exposed, running each table access in its own
 * suspended transaction on the IO dispatcher through dbQuery. Rows come back as Invoice through
 * toInvoice. Insert stamps createdAt and returns the generated id, while update rewrites only
 * date, amount, label and supplier. Delete clears the invoice's attachments before removing its
 * row.
 */
package repository

import db.table.InvoicesTable
import kotlinx.coroutines.Dispatchers
import model.Invoice
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class InvoiceRepositoryImpl(
    private val attachmentRepo: AttachmentRepository
) : InvoiceRepository {

    /**
     * Each call opens a separate transaction, so consecutive calls do not commit together.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Newest date first; rows with equal dates have no secondary ordering.
     */
    override suspend fun getAll(): List<Invoice> = dbQuery {
        InvoicesTable.selectAll()
            .orderBy(InvoicesTable.date, SortOrder.DESC)
            .map { it.toInvoice() }
    }

    override suspend fun insert(invoice: Invoice): Int = dbQuery {
        InvoicesTable.insert {
            it[date] = invoice.date
            it[amount] = invoice.amount
            it[label] = invoice.label
            it[supplier] = invoice.supplier
            it[InvoicesTable.createdAt] = System.currentTimeMillis()
        }[InvoicesTable.id]
    }

    override suspend fun update(invoice: Invoice) {
        dbQuery {
            // Matches on invoice.id; an id with no row changes nothing and raises no error.
            InvoicesTable.update({ InvoicesTable.id eq invoice.id }) {
                it[date] = invoice.date
                it[amount] = invoice.amount
                it[label] = invoice.label
                it[supplier] = invoice.supplier
            }
        }
    }

    override suspend fun delete(id: Int) {
        // Runs before and outside the row deletion, so if it throws, the invoice row stays.
        attachmentRepo.deleteForSource("INVOICE", id)
        dbQuery {
            InvoicesTable.deleteWhere { InvoicesTable.id eq id }
        }
    }

    private fun ResultRow.toInvoice() = Invoice(
        id        = this[InvoicesTable.id],
        date      = this[InvoicesTable.date],
        amount    = this[InvoicesTable.amount],
        label     = this[InvoicesTable.label],
        supplier  = this[InvoicesTable.supplier],
        createdAt = this[InvoicesTable.createdAt]
    )
}
