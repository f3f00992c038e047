package ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import auth.canWrite
import i18n.LocalStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.AppCategory
import model.AppSettings
import model.Attachment
import model.ExpenseAllocation
import model.GlobalExpense
import model.GlobalExpenseCategory
import model.GlobalExpensePayment
import model.VirtualAccount
import org.koin.compose.koinInject
import repository.AttachmentRepository
import repository.GlobalExpenseRepository
import repository.SettingsRepository
import repository.VirtualAccountRepository
import service.ExcelExportService
import service.InvoiceSuggestion
import service.OcrExtractionService
import ui.component.LockErrorDialog
import ui.component.formatAmount
import ui.component.formatDate
import ui.component.launchSafely

/** Reloads the expenses with their allocations, the accounts, the payments by expense and the settings. */
internal fun refreshExpenses(
    scope: CoroutineScope,
    repo: GlobalExpenseRepository,
    vaRepo: VirtualAccountRepository,
    settingsRepo: SettingsRepository,
    expenses: MutableState<List<Pair<GlobalExpense, List<ExpenseAllocation>>>>,
    virtualAccounts: MutableState<List<VirtualAccount>>,
    paymentsByExpense: MutableState<Map<Int, List<GlobalExpensePayment>>>,
    appSettings: MutableState<AppSettings>,
    loading: MutableState<Boolean>,
    lastRefresh: MutableState<Long>,
) {
    scope.launch {
        loading.value = true
        expenses.value = repo.getAllWithAllocations()
        virtualAccounts.value = vaRepo.getAll()
        paymentsByExpense.value = repo.getAllPayments().groupBy { it.expenseId }
        appSettings.value = settingsRepo.getSettings()
        lastRefresh.value = System.currentTimeMillis()
        loading.value = false
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExpensesScreen(prefillId: MutableState<Int?>) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val repo = koinInject<GlobalExpenseRepository>()
    val vaRepo = koinInject<VirtualAccountRepository>()
    val settingsRepo = koinInject<SettingsRepository>()
    val attachmentRepo = koinInject<AttachmentRepository>()
    val exportService = koinInject<ExcelExportService>()

    val expenses = remember { mutableStateOf(emptyList<Pair<GlobalExpense, List<ExpenseAllocation>>>()) }
    val virtualAccounts = remember { mutableStateOf(emptyList<VirtualAccount>()) }
    val paymentsByExpense = remember { mutableStateOf(emptyMap<Int, List<GlobalExpensePayment>>()) }
    val appSettings = remember { mutableStateOf(AppSettings()) }
    val loading = remember { mutableStateOf(true) }
    val lastRefresh = remember { mutableStateOf(0L) }
    val showForm = remember { mutableStateOf(false) }
    val formInstanceKey = remember { mutableStateOf(0) }
    val editExpense = remember { mutableStateOf<Pair<GlobalExpense, List<ExpenseAllocation>>?>(null) }
    val showPaymentFor = remember { mutableStateOf<GlobalExpense?>(null) }
    val expandedPayments = remember { mutableStateOf<Int?>(null) }
    val deletePaymentFor = remember { mutableStateOf<GlobalExpensePayment?>(null) }
    val showResetDialog = remember { mutableStateOf(false) }
    val showExportDialog = remember { mutableStateOf(false) }
    val exportMessage = remember { mutableStateOf<String?>(null) }
    val lockError = remember { mutableStateOf<String?>(null) }
    val writable = canWrite(AppCategory.EXPENSES)
    val reload = {
        refreshExpenses(scope, repo, vaRepo, settingsRepo, expenses, virtualAccounts, paymentsByExpense, appSettings, loading, lastRefresh)
    }
    val onLockError: (String) -> Unit = { lockError.value = it }

    LaunchedEffect(Unit) { reload() }
    LaunchedEffect(prefillId.value, expenses.value) {
        val id = prefillId.value ?: return@LaunchedEffect
        expenses.value.firstOrNull { it.first.id == id }?.let {
            editExpense.value = it
            showForm.value = true
            formInstanceKey.value++
            prefillId.value = null
        }
    }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(s.globalExpenses, style = MaterialTheme.typography.headlineSmall)
        Text("${s.totalExpenses} : ${formatAmount(expenses.value.sumOf { it.first.amount })}")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { editExpense.value = null; showForm.value = true; formInstanceKey.value++ }, enabled = writable) {
                Text(s.newExpense)
            }
            OutlinedButton(onClick = { showExportDialog.value = true }) { Text(s.exportExcel) }
            OutlinedButton(onClick = { showResetDialog.value = true }, enabled = writable) { Text(s.resetButton) }
        }
        exportMessage.value?.let { Text(it) }
        if (!loading.value && expenses.value.isEmpty()) Text(s.noGlobalExpenses)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(expenses.value, key = { it.first.id }) { (exp, allocs) ->
                val payments = paymentsByExpense.value[exp.id].orEmpty()
                val paid = payments.sumOf { it.amount }
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(exp.label, style = MaterialTheme.typography.titleMedium)
                                Text(listOfNotNull(formatDate(exp.date), exp.category.label, exp.supplier).joinToString(" · "))
                                Text(allocs.joinToString { "${it.virtualAccountName} ${"%.0f".format(it.percent)} % (${formatAmount(it.amount)})" })
                                if (paid < exp.amount - 0.01) Text(s.invoicePendingPaymentBadge, color = MaterialTheme.colorScheme.error)
                                if (paid > exp.amount + 0.01) Text(s.overpaidBadge, color = MaterialTheme.colorScheme.error)
                            }
                            Text(formatAmount(exp.amount), style = MaterialTheme.typography.titleMedium)
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { expandedPayments.value = if (expandedPayments.value == exp.id) null else exp.id }) {
                                Text("${s.paymentHistoryTitle} (${payments.size})")
                            }
                            if (writable) {
                                OutlinedButton(onClick = { showPaymentFor.value = exp }) { Text(s.addExpensePaymentButton) }
                                OutlinedButton(onClick = {
                                    editExpense.value = exp to allocs
                                    showForm.value = true
                                    formInstanceKey.value++
                                }) { Text(s.modify) }
                                TextButton(onClick = {
                                    scope.launchSafely(onLockError) { repo.delete(exp.id); reload() }
                                }) { Text(s.delete, color = MaterialTheme.colorScheme.error) }
                            }
                        }
                        if (expandedPayments.value == exp.id) {
                            if (payments.isEmpty()) Text(s.noPaymentsYet)
                            payments.forEach { p ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    Text(formatDate(p.date))
                                    Text(virtualAccounts.value.firstOrNull { it.id == p.virtualAccountId }?.name ?: "")
                                    Text(formatAmount(p.amount))
                                    if (writable) TextButton(onClick = { deletePaymentFor.value = p }) { Text(s.delete) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showForm.value) {
        key(formInstanceKey.value) {
            ExpenseForm(editExpense.value, virtualAccounts.value, attachmentRepo, onDismiss = { showForm.value = false; editExpense.value = null }) {
                    expense, allocs, paidNow, removedIds, pendingPaths ->
                scope.launchSafely(onLockError) {
                    saveExpense(
                        expense, repo, allocs, paidNow, removedIds, pendingPaths, attachmentRepo, showForm, editExpense, scope,
                        vaRepo, settingsRepo, expenses, virtualAccounts, paymentsByExpense, appSettings, loading, lastRefresh,
                    )
                }
            }
        }
    }

    showPaymentFor.value?.let { exp ->
        val remaining = exp.amount - paymentsByExpense.value[exp.id].orEmpty().sumOf { it.amount }
        val va = remember { mutableStateOf<VirtualAccount?>(null) }
        val amountText = remember { mutableStateOf("%.2f".format(java.util.Locale.ROOT, remaining.coerceAtLeast(0.0))) }
        val date = remember { mutableStateOf(formatDate(System.currentTimeMillis())) }
        val amount = parseAmountInput(amountText.value)
        val dateMs = parseDateInput(date.value)
        val tooMuch = amount != null && amount > remaining + 0.01
        AlertDialog(
            onDismissRequest = { showPaymentFor.value = null },
            title = { Text("${s.addExpensePaymentButton} — ${exp.label}") },
            text = {
                Column {
                    Text(s.accountWord)
                    VaPicker(s.selectAccount, virtualAccounts.value, va)
                    OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text(s.amount) }, isError = tooMuch)
                    if (tooMuch) Text("${s.remainingDue} : ${formatAmount(remaining)}", color = MaterialTheme.colorScheme.error)
                    OutlinedTextField(date.value, { date.value = it }, label = { Text(s.paymentDateField) }, isError = dateMs == null)
                }
            },
            confirmButton = {
                Button(enabled = va.value != null && amount != null && amount > 0 && !tooMuch && dateMs != null, onClick = {
                    val payment = GlobalExpensePayment(expenseId = exp.id, virtualAccountId = va.value!!.id, amount = amount!!, date = dateMs!!)
                    scope.launchSafely(onLockError) {
                        addPayment(repo, payment, showPaymentFor, scope, vaRepo, settingsRepo, expenses, virtualAccounts, paymentsByExpense, appSettings, loading, lastRefresh)
                    }
                }) { Text(s.save) }
            },
            dismissButton = { TextButton(onClick = { showPaymentFor.value = null }) { Text(s.cancel) } },
        )
    }

    deletePaymentFor.value?.let { p ->
        AlertDialog(
            onDismissRequest = { deletePaymentFor.value = null },
            text = { Text(s.deletePaymentConfirm) },
            confirmButton = {
                Button(onClick = {
                    deletePaymentFor.value = null
                    scope.launchSafely(onLockError) { repo.deletePayment(p.id); reload() }
                }) { Text(s.delete) }
            },
            dismissButton = { TextButton(onClick = { deletePaymentFor.value = null }) { Text(s.cancel) } },
        )
    }

    if (showResetDialog.value) {
        ScopePickerDialog(s.resetTitle, s.resetConfirmButton, s.resetWarning, onConfirm = { rs ->
            val (start, end) = rs.inclusiveRange()
            scope.launchSafely(onLockError) {
                resetExpenses(repo, start, end, showResetDialog, scope, vaRepo, settingsRepo, expenses, virtualAccounts, paymentsByExpense, appSettings, loading, lastRefresh)
            }
        }, onDismiss = { showResetDialog.value = false })
    }

    if (showExportDialog.value) {
        ScopePickerDialog(s.exportTitle, s.exportExcel, null, onConfirm = { rs ->
            showExportDialog.value = false
            scope.launch { exportExpenses(exportService, rs, s, exportMessage) }
        }, onDismiss = { showExportDialog.value = false })
    }

    LockErrorDialog(lockError.value) { lockError.value = null }
}

/**
 * New or edited expense: its fields, its split over accounts in percent (must total 100), its
 * attachments; an attached invoice is read for suggested amount, date and supplier.
 */
@Composable
private fun ExpenseForm(
    edit: Pair<GlobalExpense, List<ExpenseAllocation>>?,
    virtualAccounts: List<VirtualAccount>,
    attachmentRepo: AttachmentRepository,
    onDismiss: () -> Unit,
    onSave: (GlobalExpense, List<Pair<Int, Double>>, Boolean, List<Int>, List<String>) -> Unit,
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val ocrService = koinInject<OcrExtractionService>()
    val exp = edit?.first
    val label = remember { mutableStateOf(exp?.label ?: "") }
    val supplier = remember { mutableStateOf(exp?.supplier ?: "") }
    val amountText = remember { mutableStateOf(exp?.amount?.toString() ?: "") }
    val date = remember { mutableStateOf(formatDate(exp?.date ?: System.currentTimeMillis())) }
    val category = remember { mutableStateOf(exp?.category ?: GlobalExpenseCategory.OTHER) }
    val categoryOpen = remember { mutableStateOf(false) }
    val reception = remember { mutableStateOf(exp?.dateReceptionReelle?.let { formatDate(it) } ?: "") }
    val periodStart = remember { mutableStateOf(exp?.periodeCouverteDebutMois?.toString() ?: "") }
    val periodLength = remember { mutableStateOf(exp?.periodeCouverteDureeMois?.toString() ?: "") }
    val notes = remember { mutableStateOf(exp?.notes ?: "") }
    val paidNow = remember { mutableStateOf(true) }
    val allocAccounts = remember {
        mutableStateListOf<MutableState<VirtualAccount?>>().apply {
            edit?.second?.forEach { a -> add(mutableStateOf(virtualAccounts.firstOrNull { it.id == a.virtualAccountId })) }
            if (isEmpty()) add(mutableStateOf(null))
        }
    }
    val allocPercents = remember {
        mutableStateListOf<MutableState<String>>().apply {
            edit?.second?.forEach { add(mutableStateOf(it.percent.toString())) }
            if (isEmpty()) add(mutableStateOf("100"))
        }
    }
    val existing = remember { mutableStateOf(emptyList<Attachment>()) }
    val removedIds = remember { mutableStateListOf<Int>() }
    val pendingPaths = remember { mutableStateListOf<String>() }
    val scanning = remember { mutableStateOf(false) }
    val suggestion = remember { mutableStateOf<InvoiceSuggestion?>(null) }
    LaunchedEffect(Unit) { if (exp != null) existing.value = attachmentRepo.getForSource("GLOBAL_EXPENSE", exp.id) }

    val amount = parseAmountInput(amountText.value)
    val dateMs = parseDateInput(date.value)
    val receptionMs = if (reception.value.isBlank()) null else parseDateInput(reception.value)
    val percents = allocPercents.map { parseAmountInput(it.value) }
    val totalPercent = percents.sumOf { it ?: 0.0 }
    val allocOk = allocAccounts.all { it.value != null } && percents.all { it != null && it > 0 } &&
        kotlin.math.abs(totalPercent - 100.0) < 0.01
    val valid = label.value.isNotBlank() && amount != null && amount > 0 && dateMs != null &&
        (reception.value.isBlank() || receptionMs != null) && allocOk

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (exp != null) s.modify else s.newGlobalExpense) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(label.value, { label.value = it }, label = { Text(s.labelRequired) })
                OutlinedTextField(supplier.value, { supplier.value = it }, label = { Text(s.supplierOptional) })
                OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text(s.amountRequired) })
                OutlinedTextField(date.value, { date.value = it }, label = { Text(s.date) }, isError = dateMs == null)
                Box {
                    OutlinedButton(onClick = { categoryOpen.value = true }) { Text("${s.category} : ${category.value.label}") }
                    DropdownMenu(categoryOpen.value, onDismissRequest = { categoryOpen.value = false }) {
                        GlobalExpenseCategory.entries.forEach { c ->
                            DropdownMenuItem(text = { Text(c.label) }, onClick = { category.value = c; categoryOpen.value = false })
                        }
                    }
                }
                Text(s.accountAllocation, style = MaterialTheme.typography.titleSmall)
                allocAccounts.indices.forEach { i ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        VaPicker(s.selectAccount, virtualAccounts, allocAccounts[i])
                        OutlinedTextField(allocPercents[i].value, { allocPercents[i].value = it }, label = { Text("%") }, modifier = Modifier.width(90.dp))
                        if (allocAccounts.size > 1) TextButton(onClick = { allocAccounts.removeAt(i); allocPercents.removeAt(i) }) { Text("✕") }
                    }
                }
                TextButton(onClick = { allocAccounts.add(mutableStateOf(null)); allocPercents.add(mutableStateOf("")) }) { Text(s.addAccount) }
                Text("${s.totalPercent} : ${"%.0f".format(totalPercent)} %")
                if (!allocOk) Text(s.allocationMustTotalPercent, color = MaterialTheme.colorScheme.error)
                if (exp == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(paidNow.value, { paidNow.value = it })
                        Text(s.paidNowField)
                    }
                }
                OutlinedTextField(reception.value, { reception.value = it }, label = { Text(s.dateReceptionReelleField) }, isError = reception.value.isNotBlank() && receptionMs == null)
                OutlinedTextField(periodStart.value, { periodStart.value = it }, label = { Text(s.periodeCouverteDebutMoisField) })
                OutlinedTextField(periodLength.value, { periodLength.value = it }, label = { Text(s.periodeCouverteDureeMoisField) })
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text(s.notesOptional) })

                Text(s.attachments, style = MaterialTheme.typography.titleSmall)
                val shown = existing.value.filter { it.id !in removedIds }
                if (shown.isEmpty() && pendingPaths.isEmpty()) Text(s.noAttachments)
                shown.forEach { a ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(a.originalFileName, Modifier.weight(1f))
                        TextButton(onClick = { scope.launch { attachmentRepo.openAttachment(a) } }) { Text(s.openAttachment) }
                        TextButton(onClick = { removedIds.add(a.id) }) { Text(s.removeAttachment) }
                    }
                }
                pendingPaths.forEach { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(java.io.File(p).name, Modifier.weight(1f))
                        TextButton(onClick = { pendingPaths.remove(p) }) { Text(s.removeAttachment) }
                    }
                }
                OutlinedButton(onClick = {
                    scope.launch {
                        val path = attachmentRepo.pickJustificatifFile() ?: return@launch
                        pendingPaths.add(path)
                        scanning.value = true
                        suggestion.value = ocrService.extractSuggestions(path)?.takeIf { !it.isEmpty() }
                        scanning.value = false
                    }
                }) { Text(s.attachJustificatif) }
                if (scanning.value) Text(s.ocrScanning)
                suggestion.value?.let { sug ->
                    Card {
                        Column(Modifier.padding(8.dp)) {
                            Text(s.ocrSuggestionsFound, style = MaterialTheme.typography.titleSmall)
                            sug.amount?.let { Text("${s.amount} : ${formatAmount(it)}") }
                            sug.date?.let { Text("${s.date} : ${formatDate(it)}") }
                            sug.supplier?.let { Text("${s.supplier} : $it") }
                            Row {
                                TextButton(onClick = {
                                    sug.amount?.let { amountText.value = it.toString() }
                                    sug.date?.let { date.value = formatDate(it) }
                                    sug.supplier?.let { supplier.value = it }
                                    suggestion.value = null
                                }) { Text(s.ocrApplySuggestions) }
                                TextButton(onClick = { suggestion.value = null }) { Text(s.ocrDismissSuggestions) }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(enabled = valid, onClick = {
                val base = exp ?: GlobalExpense(label = "", amount = 0.0, date = 0, category = category.value)
                onSave(
                    base.copy(
                        label = label.value.trim(), supplier = supplier.value.ifBlank { null }, amount = amount!!, date = dateMs!!,
                        category = category.value, dateReceptionReelle = receptionMs,
                        periodeCouverteDebutMois = periodStart.value.toIntOrNull(), periodeCouverteDureeMois = periodLength.value.toIntOrNull(),
                        notes = notes.value.ifBlank { null },
                    ),
                    allocAccounts.indices.map { allocAccounts[it].value!!.id to percents[it]!! },
                    paidNow.value, removedIds.toList(), pendingPaths.toList(),
                )
            }) { Text(s.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}
