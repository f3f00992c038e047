/*
 * Shows invoices from two sources merged into one list sorted by date. One source is expenses that
 * have at least one GLOBAL_EXPENSE attachment; the other is hand-entered invoices, each with at
 * most one INVOICE attachment. A reload coroutine rebuilds the list on entry, after each deletion
 * and after each save. The filters are reapplied to the loaded list on every composition, straight
 * from their text fields. A dialog creates or edits a manual invoice and its attachment. An
 * incoming prefill id opens that invoice's form once the list contains it, and linked items hand
 * their expense id to the Expenses screen.
 */
package ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import auth.canWrite
import i18n.LocalStrings
import kotlinx.coroutines.launch
import model.AppCategory
import model.Attachment
import model.Invoice
import org.koin.compose.koinInject
import repository.AttachmentRepository
import repository.GlobalExpenseRepository
import repository.InvoiceRepository
import ui.component.formatAmount
import ui.component.formatDate
import unnamed.Screen

/**
 * These accessors read the shared fields from whichever record backs the item, so sorting,
 * filtering and the card treat both kinds alike.
 */
private val InvoiceListItem.date get() = when (this) { is InvoiceListItem.Linked -> expense.date; is InvoiceListItem.Manual -> invoice.date }
private val InvoiceListItem.amount get() = when (this) { is InvoiceListItem.Linked -> expense.amount; is InvoiceListItem.Manual -> invoice.amount }
private val InvoiceListItem.label get() = when (this) { is InvoiceListItem.Linked -> expense.label; is InvoiceListItem.Manual -> invoice.label }
private val InvoiceListItem.supplier get() = when (this) { is InvoiceListItem.Linked -> expense.supplier; is InvoiceListItem.Manual -> invoice.supplier }

/**
 * The invoices: expenses that carry attachments (read-only here, opened in Expenses through
 * [expensePrefillId]) and the invoices entered by hand, with their filters.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InvoicesScreen(prefillId: MutableState<Int?>, expensePrefillId: MutableState<Int?>, onNavigate: (Screen) -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val invoiceRepo = koinInject<InvoiceRepository>()
    val expenseRepo = koinInject<GlobalExpenseRepository>()
    val attachmentRepo = koinInject<AttachmentRepository>()

    val items = remember { mutableStateOf(emptyList<InvoiceListItem>()) }
    val loading = remember { mutableStateOf(true) }
    val showForm = remember { mutableStateOf(false) }
    // The manual invoice being edited; null means the form creates a new one.
    val editInvoice = remember { mutableStateOf<InvoiceListItem.Manual?>(null) }
    val labelFilter = remember { mutableStateOf("") }
    val minFilter = remember { mutableStateOf("") }
    val maxFilter = remember { mutableStateOf("") }
    val fromFilter = remember { mutableStateOf("") }
    val toFilter = remember { mutableStateOf("") }
    // Rebuilds the whole list from the repositories, with loading set for the duration.
    val reload: () -> Unit = {
        scope.launch {
            loading.value = true
            // Attachments grouped by the id of the record that owns them. An expense enters the
            // list only if its id is a key here.
            val expenseFiles = attachmentRepo.getForSourceType("GLOBAL_EXPENSE").groupBy { it.sourceId }
            val invoiceFiles = attachmentRepo.getForSourceType("INVOICE").groupBy { it.sourceId }
            // getValue cannot miss, because the filter kept only expenses whose id is a key.
            val linked = expenseRepo.getAll().filter { it.id in expenseFiles }.map { InvoiceListItem.Linked(it, expenseFiles.getValue(it.id)) }
            // A manual invoice keeps only its first INVOICE attachment, or null when it has none.
            val manual = invoiceRepo.getAll().map { InvoiceListItem.Manual(it, invoiceFiles[it.id]?.firstOrNull()) }
            // Newest first, across both kinds.
            items.value = (linked + manual).sortedByDescending { it.date }
            loading.value = false
        }
    }
    LaunchedEffect(Unit) { reload() }
    // Keyed on both the id and the list, so an id set before loading finishes is retried when the
    // list arrives. The id is cleared only once a matching manual invoice is found.
    LaunchedEffect(prefillId.value, items.value) {
        val id = prefillId.value ?: return@LaunchedEffect
        items.value.firstOrNull { it is InvoiceListItem.Manual && it.invoice.id == id }?.let {
            editInvoice.value = it as InvoiceListItem.Manual
            showForm.value = true
            prefillId.value = null
        }
    }

    // Whenever a parse yields null, the matching bound is skipped rather than excluding every
    // item.
    val min = parseAmountInput(minFilter.value)
    val max = parseAmountInput(maxFilter.value)
    val from = parseDateInput(fromFilter.value)
    // Adds 86 399 999 ms, one day less a millisecond, so the upper bound runs to 23:59:59.999
    // after the parsed instant.
    val to = parseDateInput(toFilter.value)?.plus(86_399_999)
    // Matched case-insensitively against the label or the supplier. A null supplier fails its test
    // through the == true comparison.
    val query = labelFilter.value.trim().lowercase()
    val shown = items.value.filter {
        (query.isEmpty() || it.label.lowercase().contains(query) || it.supplier?.lowercase()?.contains(query) == true) &&
            (min == null || it.amount >= min) && (max == null || it.amount <= max) &&
            (from == null || it.date >= from) && (to == null || it.date <= to)
    }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(s.invoicesTitle, style = MaterialTheme.typography.headlineSmall)
        // Disabled without write permission on invoices; the edit and delete buttons are guarded
        // the same way.
        Button(onClick = { editInvoice.value = null; showForm.value = true }, enabled = canWrite(AppCategory.INVOICES)) { Text(s.newInvoice) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(labelFilter.value, { labelFilter.value = it }, label = { Text(s.filterByLabel) })
            OutlinedTextField(minFilter.value, { minFilter.value = it }, label = { Text(s.amountMin) }, modifier = Modifier.width(130.dp))
            OutlinedTextField(maxFilter.value, { maxFilter.value = it }, label = { Text(s.amountMax) }, modifier = Modifier.width(130.dp))
            OutlinedTextField(fromFilter.value, { fromFilter.value = it }, label = { Text(s.filterDateFrom) }, modifier = Modifier.width(150.dp))
            OutlinedTextField(toFilter.value, { toFilter.value = it }, label = { Text(s.filterDateTo) }, modifier = Modifier.width(150.dp))
        }
        if (!loading.value && shown.isEmpty()) Text(s.noInvoices)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Prefixed keys, because a manual invoice and an expense can share a numeric id; "m"
            // and "l" keep them distinct.
            items(shown, key = { if (it is InvoiceListItem.Manual) "m${it.invoice.id}" else "l${(it as InvoiceListItem.Linked).expense.id}" }) { item ->
                val files = when (item) { is InvoiceListItem.Linked -> item.attachments; is InvoiceListItem.Manual -> listOfNotNull(item.attachment) }
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(item.label, style = MaterialTheme.typography.titleMedium)
                            Text(listOfNotNull(formatDate(item.date), item.supplier).joinToString(" · "))
                            Text(if (item is InvoiceListItem.Linked) s.linkedInvoiceBadge else s.manualInvoiceBadge, style = MaterialTheme.typography.bodySmall)
                        }
                        Text(formatAmount(item.amount), style = MaterialTheme.typography.titleMedium)
                        files.forEach { a ->
                            TextButton(onClick = { scope.launch { attachmentRepo.openAttachment(a) } }) { Text("${s.openAttachment} ${a.originalFileName}") }
                        }
                        // Linked items are only viewed here: their button sets the expense prefill
                        // and switches screens.
                        when (item) {
                            is InvoiceListItem.Linked -> OutlinedButton(onClick = {
                                expensePrefillId.value = item.expense.id
                                onNavigate(Screen.Expenses)
                            }) { Text(s.viewLinkedExpense) }
                            is InvoiceListItem.Manual -> if (canWrite(AppCategory.INVOICES)) {
                                OutlinedButton(onClick = { editInvoice.value = item; showForm.value = true }) { Text(s.modify) }
                                // Deletes the invoice record, then rebuilds the list.
                                TextButton(onClick = { scope.launch { invoiceRepo.delete(item.invoice.id); reload() } }) {
                                    Text(s.deleteInvoice, color = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showForm.value) {
        val edit = editInvoice.value
        // These remember calls take their first values from the edit target when the dialog enters
        // composition. Closing removes the dialog from composition, so the next open starts again
        // from those initial values.
        val date = remember { mutableStateOf(formatDate(edit?.invoice?.date ?: System.currentTimeMillis())) }
        val amountText = remember { mutableStateOf(edit?.invoice?.amount?.toString() ?: "") }
        val label = remember { mutableStateOf(edit?.invoice?.label ?: "") }
        val supplier = remember { mutableStateOf(edit?.invoice?.supplier ?: "") }
        val attachment = remember { mutableStateOf<Attachment?>(edit?.attachment) }
        // A file chosen in this session, kept apart from the invoice's stored attachment until
        // save.
        val pickedPath = remember { mutableStateOf<String?>(null) }
        val dateMs = parseDateInput(date.value)
        val amount = parseAmountInput(amountText.value)
        val close = { showForm.value = false; editInvoice.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (edit != null) s.invoiceDetails else s.newInvoice) },
            text = {
                Column {
                    OutlinedTextField(label.value, { label.value = it }, label = { Text(s.labelRequired) })
                    OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text(s.amountRequired) })
                    OutlinedTextField(date.value, { date.value = it }, label = { Text(s.date) }, isError = dateMs == null)
                    OutlinedTextField(supplier.value, { supplier.value = it }, label = { Text(s.supplierOptional) })
                    // A newly picked file takes precedence over the stored attachment, and the
                    // no-attachments text shows when there is neither.
                    Text(pickedPath.value?.let { java.io.File(it).name } ?: attachment.value?.originalFileName ?: s.noAttachments)
                    Row {
                        OutlinedButton(onClick = { scope.launch { attachmentRepo.pickJustificatifFile()?.let { pickedPath.value = it } } }) {
                            Text(s.attachJustificatif)
                        }
                        if (pickedPath.value != null || attachment.value != null) {
                            // Clears both the new pick and the stored attachment, which marks the
                            // stored one for deletion on save.
                            TextButton(onClick = { pickedPath.value = null; attachment.value = null }) { Text(s.removeAttachment) }
                        }
                    }
                }
            },
            confirmButton = {
                Button(enabled = label.value.isNotBlank() && amount != null && amount > 0 && dateMs != null, onClick = {
                    val invoice = (edit?.invoice ?: Invoice(date = 0, amount = 0.0, label = ""))
                        .copy(date = dateMs!!, amount = amount!!, label = label.value.trim(), supplier = supplier.value.ifBlank { null })
                    scope.launch {
                        // Insert returns the new id, and an update keeps the invoice's own id; the
                        // attachment below is stored against that id.
                        val id = if (edit == null) invoiceRepo.insert(invoice) else { invoiceRepo.update(invoice); invoice.id }
                        val old = edit?.attachment
                        // The old attachment is deleted when it was removed or replaced. Keeping
                        // it and picking nothing leaves it untouched.
                        if (old != null && (attachment.value == null || pickedPath.value != null)) attachmentRepo.delete(old.id)
                        pickedPath.value?.let { attachmentRepo.insert("INVOICE", id, it) }
                        close()
                        // Rebuilds the list after the save and any attachment changes, so the card
                        // shows the saved state.
                        reload()
                    }
                }) { Text(s.save) }
            },
            dismissButton = { TextButton(onClick = close) { Text(s.cancel) } },
        )
    }
}
