package ui.screen

import model.Attachment
import model.GlobalExpense
import model.Invoice

/** Union type for rows of the invoice list. */
internal sealed class InvoiceListItem {
    /** A row backed by a GlobalExpense together with its attachments. */
    data class Linked(val expense: GlobalExpense, val attachments: List<Attachment>) : InvoiceListItem()
    /** A manually entered invoice with an optional attachment. */
    data class Manual(val invoice: Invoice, val attachment: Attachment?) : InvoiceListItem()
}
