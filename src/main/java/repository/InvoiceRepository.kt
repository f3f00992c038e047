/*
 * Declares the read, insert, update and delete operations for invoices.
 */
package repository

import model.Invoice

interface InvoiceRepository {
    suspend fun getAll(): List<Invoice>
    suspend fun insert(invoice: Invoice): Int
    suspend fun update(invoice: Invoice)
    suspend fun delete(id: Int)
}
