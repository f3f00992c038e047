package ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import auth.canWrite
import i18n.LocalStrings
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.AppCategory
import model.CashBudgetSource
import model.CashMovement
import model.CashRegister
import model.MovementType
import model.VirtualAccount
import org.koin.compose.koinInject
import repository.CashRepository
import repository.VirtualAccountRepository
import service.ExcelExportService
import service.PdfService
import ui.component.formatAmount
import ui.component.formatDate

/** Reloads the registers and points [selectedRegister] at the fresh copy of the selected one. */
internal fun refreshRegisters(
    scope: CoroutineScope,
    repo: CashRepository,
    registers: MutableState<List<CashRegister>>,
    loading: MutableState<Boolean>,
    selectedRegister: MutableState<CashRegister?>,
) {
    scope.launch {
        loading.value = true
        val list = repo.getAllRegisters()
        registers.value = list
        selectedRegister.value = selectedRegister.value?.let { sel -> list.firstOrNull { it.id == sel.id } }
        loading.value = false
    }
}

internal fun refreshSources(scope: CoroutineScope, repo: CashRepository, budgetSources: MutableState<List<CashBudgetSource>>, registerId: Int) {
    scope.launch { budgetSources.value = repo.getBudgetSources(registerId) }
}

internal fun refreshMovements(scope: CoroutineScope, repo: CashRepository, movements: MutableState<List<CashMovement>>, registerId: Int) {
    scope.launch { movements.value = repo.getMovements(registerId) }
}

private fun currentMonth(): Pair<Int, Int> =
    Calendar.getInstance().let { it.get(Calendar.YEAR) to it.get(Calendar.MONTH) + 1 }

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CashRegistersScreen(prefillRegisterId: MutableState<Int?>, prefillMovementId: MutableState<Int?>) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val repo = koinInject<CashRepository>()
    val vaRepo = koinInject<VirtualAccountRepository>()
    val pdfService = koinInject<PdfService>()
    val exportService = koinInject<ExcelExportService>()

    val registers = remember { mutableStateOf(emptyList<CashRegister>()) }
    val loading = remember { mutableStateOf(true) }
    val selectedRegister = remember { mutableStateOf<CashRegister?>(null) }
    val movements = remember { mutableStateOf(emptyList<CashMovement>()) }
    val budgetSources = remember { mutableStateOf(emptyList<CashBudgetSource>()) }
    val virtualAccounts = remember { mutableStateOf(emptyList<VirtualAccount>()) }
    val showRegisterForm = remember { mutableStateOf(false) }
    val renameRegister = remember { mutableStateOf<CashRegister?>(null) }
    val deleteRegisterFor = remember { mutableStateOf<CashRegister?>(null) }
    val showMovementForm = remember { mutableStateOf(false) }
    val showBudgetAllocation = remember { mutableStateOf(false) }
    val showSendMoney = remember { mutableStateOf(false) }
    val showPdfDialog = remember { mutableStateOf(false) }
    val exportRegisterId = remember { mutableStateOf<Int?>(null) }
    val showExportAll = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val writable = canWrite(AppCategory.CASH)

    LaunchedEffect(Unit) {
        virtualAccounts.value = vaRepo.getAll()
        refreshRegisters(scope, repo, registers, loading, selectedRegister)
    }
    LaunchedEffect(prefillRegisterId.value, registers.value) {
        val id = prefillRegisterId.value ?: return@LaunchedEffect
        registers.value.firstOrNull { it.id == id }?.let {
            selectedRegister.value = it
            prefillRegisterId.value = null
            prefillMovementId.value = null
        }
    }
    val selId = selectedRegister.value?.id
    LaunchedEffect(selId) {
        movements.value = emptyList()
        budgetSources.value = emptyList()
        if (selId != null) {
            movements.value = repo.getMovements(selId)
            budgetSources.value = repo.getBudgetSources(selId)
        }
    }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(s.cashTitle, style = MaterialTheme.typography.headlineSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { showRegisterForm.value = true }, enabled = writable) { Text(s.newRegister) }
            OutlinedButton(onClick = { showExportAll.value = true }) { Text(s.exportAllCash) }
        }
        message.value?.let { Text(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            LazyColumn(Modifier.weight(0.35f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (!loading.value && registers.value.isEmpty()) item { Text(s.noRegisters) }
                items(registers.value, key = { it.id }) { reg ->
                    val selected = reg.id == selId
                    Card(
                        Modifier.fillMaxWidth().clickable { selectedRegister.value = reg },
                        colors = if (selected) CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors(),
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(reg.poleName, style = MaterialTheme.typography.titleMedium)
                            Text("${s.currentBalance} : ${formatAmount(reg.currentBalance)}")
                            if (reg.allocatedBudget > 0) Text("${s.allocatedBudget} : ${formatAmount(reg.allocatedBudget)}")
                            if (reg.isClosed) Text("${s.registerClosed} (${reg.closedMonth})", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
            Column(Modifier.weight(0.65f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val reg = selectedRegister.value
                if (reg == null) {
                    Text(s.selectRegister)
                    return@Column
                }
                Text(reg.poleName, style = MaterialTheme.typography.titleLarge)
                Text("${s.openingBalance} : ${formatAmount(reg.initialBalance)} · ${s.currentBalance} : ${formatAmount(reg.currentBalance)}")
                if (reg.currentBalance < 0) Text(s.negativeBalanceCheck, color = MaterialTheme.colorScheme.error)
                Text(
                    s.budgetSources + " : " + budgetSources.value.joinToString { "${it.accountName} ${formatAmount(it.amount)}" }
                        .ifEmpty { s.noBudgetAllocated },
                )
                if (reg.isClosed) Text("${s.registerClosed} — ${s.clickNewMonth}", color = MaterialTheme.colorScheme.error)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { showMovementForm.value = true }, enabled = writable && !reg.isClosed) { Text(s.newMovement) }
                    OutlinedButton(onClick = { showBudgetAllocation.value = true }, enabled = writable) { Text(s.allocateBudget) }
                    OutlinedButton(onClick = { showSendMoney.value = true }, enabled = writable) { Text(s.sendMoney) }
                    if (reg.isClosed) {
                        OutlinedButton(onClick = {
                            scope.launch { repo.reopenRegister(reg.id); refreshRegisters(scope, repo, registers, loading, selectedRegister) }
                        }, enabled = writable) { Text(s.newMonthLabel) }
                    } else {
                        OutlinedButton(onClick = {
                            val (y, m) = currentMonth()
                            scope.launch {
                                repo.closeRegister(reg.id, "%04d-%02d".format(y, m))
                                refreshRegisters(scope, repo, registers, loading, selectedRegister)
                            }
                        }, enabled = writable) { Text(s.closeMonth) }
                    }
                    OutlinedButton(onClick = { showPdfDialog.value = true }) { Text(s.cashSheetPdf) }
                    OutlinedButton(onClick = { exportRegisterId.value = reg.id }) { Text(s.exportThisRegister) }
                    OutlinedButton(onClick = { renameRegister.value = reg }, enabled = writable) { Text(s.editRegister) }
                    OutlinedButton(onClick = { deleteRegisterFor.value = reg }, enabled = writable) {
                        Text(s.deleteRegister, color = MaterialTheme.colorScheme.error)
                    }
                }
                if (movements.value.isEmpty()) Text(s.noMovements)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(movements.value, key = { it.id }) { mv ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(formatDate(mv.date))
                                Column(Modifier.weight(1f)) {
                                    Text(mv.label)
                                    listOfNotNull(mv.supplier, mv.budgetLabel,
                                        mv.virtualAccountId?.let { id -> virtualAccounts.value.firstOrNull { it.id == id }?.let { "${s.debitedOn} ${it.name}" } },
                                    ).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall) }
                                }
                                Text((if (mv.type == MovementType.INCOME) "+ " else "− ") + formatAmount(mv.amount))
                                if (writable) TextButton(onClick = {
                                    scope.launch {
                                        repo.deleteMovement(mv.id)
                                        refreshMovements(scope, repo, movements, reg.id)
                                        refreshRegisters(scope, repo, registers, loading, selectedRegister)
                                    }
                                }) { Text(s.delete) }
                            }
                        }
                    }
                }
            }
        }
    }

    val reg = selectedRegister.value
    if (showRegisterForm.value || renameRegister.value != null) {
        val editing = renameRegister.value
        val name = remember { mutableStateOf(editing?.poleName ?: "") }
        val opening = remember { mutableStateOf("") }
        val openingValue = if (opening.value.isBlank()) 0.0 else parseAmountInput(opening.value)
        val close = { showRegisterForm.value = false; renameRegister.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (editing != null) s.editRegister else s.newRegisterTitle) },
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text(s.poleName) })
                    if (editing == null) OutlinedTextField(opening.value, { opening.value = it }, label = { Text(s.openingBalance) })
                }
            },
            confirmButton = {
                Button(enabled = name.value.isNotBlank() && openingValue != null, onClick = {
                    scope.launch {
                        if (editing != null) repo.updateRegisterName(editing.id, name.value.trim())
                        else repo.insertRegister(CashRegister(poleName = name.value.trim(), initialBalance = openingValue!!))
                        close()
                        refreshRegisters(scope, repo, registers, loading, selectedRegister)
                    }
                }) { Text(s.save) }
            },
            dismissButton = { TextButton(onClick = close) { Text(s.cancel) } },
        )
    }

    deleteRegisterFor.value?.let { target ->
        RestituteAndDeleteDialog(target, budgetSources.value, onDismiss = { deleteRegisterFor.value = null }) { returns ->
            scope.launch {
                val now = System.currentTimeMillis()
                returns.filter { it.second > 0 }.forEach { (vaId, amount) ->
                    vaRepo.credit(vaId, amount, "CASH_CLOSE", target.id, "${s.cashClosureLabel} — ${target.poleName}", now)
                }
                if (returns.isNotEmpty()) repo.returnBudget(target.id, returns)
                repo.deleteRegister(target.id)
                deleteRegisterFor.value = null
                if (selectedRegister.value?.id == target.id) selectedRegister.value = null
                virtualAccounts.value = vaRepo.getAll()
                refreshRegisters(scope, repo, registers, loading, selectedRegister)
            }
        }
    }

    if (showMovementForm.value && reg != null) {
        MovementForm(virtualAccounts.value, onDismiss = { showMovementForm.value = false }) { mv ->
            scope.launch {
                repo.insertMovement(mv.copy(cashRegisterId = reg.id))
                showMovementForm.value = false
                refreshMovements(scope, repo, movements, reg.id)
                refreshRegisters(scope, repo, registers, loading, selectedRegister)
            }
        }
    }

    if (showBudgetAllocation.value && reg != null) {
        val va = remember { mutableStateOf<VirtualAccount?>(null) }
        val amountText = remember { mutableStateOf("") }
        val amount = parseAmountInput(amountText.value)
        val tooMuch = va.value != null && amount != null && amount > va.value!!.balance + 0.005
        AlertDialog(
            onDismissRequest = { showBudgetAllocation.value = false },
            title = { Text(s.budgetAllocationTitle) },
            text = {
                Column {
                    Text(s.budgetSourceAccount)
                    VaPicker(s.selectAccount, virtualAccounts.value, va)
                    OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text(s.amountToAllocate) }, isError = tooMuch)
                    if (tooMuch) Text(s.insufficientBalance, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                Button(enabled = va.value != null && amount != null && amount > 0 && !tooMuch, onClick = {
                    scope.launch {
                        allocateCashBudget(
                            listOf(va.value!!.id to amount!!), vaRepo, selectedRegister, repo, s, virtualAccounts,
                            showBudgetAllocation, scope, registers, loading, budgetSources,
                        )
                    }
                }) { Text(s.allocateBudget) }
            },
            dismissButton = { TextButton(onClick = { showBudgetAllocation.value = false }) { Text(s.cancel) } },
        )
    }

    if (showSendMoney.value && reg != null) {
        val destinations = listOf(SendMoneyDestination(null, true, s.cashAccountName, reg.currentBalance)) +
            budgetSources.value.map { SendMoneyDestination(it.accountId, false, it.accountName, minOf(it.amount, reg.currentBalance)) }
        val dest = remember { mutableStateOf(destinations.first()) }
        val open = remember { mutableStateOf(false) }
        val amountText = remember { mutableStateOf("") }
        val amount = parseAmountInput(amountText.value)
        val tooMuch = amount != null && amount > dest.value.cap + 0.005
        AlertDialog(
            onDismissRequest = { showSendMoney.value = false },
            title = { Text(s.sendMoneyDialogTitle) },
            text = {
                Column {
                    Text(s.sendMoneyDestination)
                    Box {
                        OutlinedButton(onClick = { open.value = true }) { Text("${dest.value.label} (${formatAmount(dest.value.cap)})") }
                        DropdownMenu(open.value, onDismissRequest = { open.value = false }) {
                            destinations.forEach { d ->
                                DropdownMenuItem(text = { Text(d.label) }, onClick = { dest.value = d; open.value = false })
                            }
                        }
                    }
                    OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text(s.amount) }, isError = tooMuch)
                    if (tooMuch) Text(s.insufficientBalance, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                Button(enabled = amount != null && amount > 0 && !tooMuch, onClick = {
                    scope.launch {
                        sendCashMoney(
                            dest.value.isCashAccount, vaRepo, s, amount!!, reg, repo, dest.value.accountId, scope, movements,
                            virtualAccounts, showSendMoney, registers, loading, selectedRegister, budgetSources,
                        )
                    }
                }) { Text(s.sendMoney) }
            },
            dismissButton = { TextButton(onClick = { showSendMoney.value = false }) { Text(s.cancel) } },
        )
    }

    if (showPdfDialog.value && reg != null) {
        val (y0, m0) = remember { currentMonth() }
        val year = remember { mutableStateOf(y0.toString()) }
        val month = remember { mutableStateOf(m0.toString()) }
        val y = year.value.toIntOrNull()
        val m = month.value.toIntOrNull()?.takeIf { it in 1..12 }
        AlertDialog(
            onDismissRequest = { showPdfDialog.value = false },
            title = { Text(s.cashSheetPdf) },
            text = {
                Column {
                    OutlinedTextField(year.value, { year.value = it }, label = { Text(s.year) })
                    OutlinedTextField(month.value, { month.value = it }, label = { Text(s.month) })
                }
            },
            confirmButton = {
                Button(enabled = y != null && m != null, onClick = {
                    showPdfDialog.value = false
                    scope.launch {
                        val ok = pdfService.generateCashRegisterMonthly(reg.id, y!!, m!!)
                        message.value = if (ok) s.exportSuccess else s.exportError
                    }
                }) { Text(s.generatePdf) }
            },
            dismissButton = { TextButton(onClick = { showPdfDialog.value = false }) { Text(s.cancel) } },
        )
    }

    exportRegisterId.value?.let { id ->
        ScopePickerDialog(s.exportThisRegister, s.exportExcel, null, onConfirm = { rs ->
            exportRegisterId.value = null
            scope.launch { message.value = if (exportService.exportCashRegister(id, rs)) s.exportSuccess else s.exportError }
        }, onDismiss = { exportRegisterId.value = null })
    }
    if (showExportAll.value) {
        ScopePickerDialog(s.exportAllCash, s.exportExcel, null, onConfirm = { rs ->
            showExportAll.value = false
            scope.launch { message.value = if (exportService.exportCashAll(rs)) s.exportSuccess else s.exportError }
        }, onDismiss = { showExportAll.value = false })
    }
}

/**
 * Deleting a register: its remaining balance may first go back to its source accounts, one amount
 * each, which together must equal that balance.
 */
@Composable
private fun RestituteAndDeleteDialog(
    reg: CashRegister,
    sources: List<CashBudgetSource>,
    onDismiss: () -> Unit,
    onConfirm: (List<Pair<Int, Double>>) -> Unit,
) {
    val s = LocalStrings.current
    val restitute = remember { mutableStateOf(false) }
    val amounts = remember { sources.map { mutableStateOf(it.amount.toString()) } }
    val values = amounts.map { parseAmountInput(it.value) }
    val total = values.sumOf { it ?: 0.0 }
    val matches = values.all { it != null } && kotlin.math.abs(total - reg.currentBalance) < 0.005
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.deleteRegister) },
        text = {
            Column {
                Text(s.deleteRegisterConfirm)
                if (sources.isNotEmpty()) {
                    FilterChip(selected = restitute.value, onClick = { restitute.value = !restitute.value }, label = { Text(s.restituteBudget) })
                }
                if (restitute.value) {
                    Text("${s.currentBalance} : ${formatAmount(reg.currentBalance)}")
                    sources.forEachIndexed { i, src ->
                        OutlinedTextField(amounts[i].value, { amounts[i].value = it }, label = { Text("${s.amountToRestitute} — ${src.accountName}") })
                    }
                    if (!matches) Text(s.restituteMustEqualBalance, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(enabled = !restitute.value || matches, onClick = {
                onConfirm(if (restitute.value) sources.mapIndexed { i, src -> src.accountId to values[i]!! } else emptyList())
            }) { Text(s.delete) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}

/** A new income or expense of the register; [VaDropdownContent] picks the account it is debited on. */
@Composable
private fun MovementForm(virtualAccounts: List<VirtualAccount>, onDismiss: () -> Unit, onSave: (CashMovement) -> Unit) {
    val s = LocalStrings.current
    val type = remember { mutableStateOf(MovementType.EXPENSE) }
    val date = remember { mutableStateOf(formatDate(System.currentTimeMillis())) }
    val label = remember { mutableStateOf("") }
    val supplier = remember { mutableStateOf("") }
    val budgetLabel = remember { mutableStateOf("") }
    val amountText = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val va = remember { mutableStateOf<VirtualAccount?>(null) }
    val dateMs = parseDateInput(date.value)
    val amount = parseAmountInput(amountText.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.newMovementTitle) },
        text = {
            Column {
                Row {
                    FilterChip(type.value == MovementType.INCOME, { type.value = MovementType.INCOME }, { Text(s.income) })
                    FilterChip(type.value == MovementType.EXPENSE, { type.value = MovementType.EXPENSE }, { Text(s.expense) })
                }
                OutlinedTextField(date.value, { date.value = it }, label = { Text(s.date) }, isError = dateMs == null)
                OutlinedTextField(label.value, { label.value = it }, label = { Text(s.label) })
                OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text(s.amount) })
                OutlinedTextField(supplier.value, { supplier.value = it }, label = { Text(s.supplierThird) })
                OutlinedTextField(budgetLabel.value, { budgetLabel.value = it }, label = { Text(s.budgetLabelField) })
                Text(s.debitWhichAccount)
                VaPicker(s.noAccountGeneral, virtualAccounts, va)
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text(s.notesOptional) })
            }
        },
        confirmButton = {
            Button(enabled = label.value.isNotBlank() && dateMs != null && amount != null && amount > 0, onClick = {
                onSave(
                    CashMovement(
                        cashRegisterId = 0, date = dateMs!!, type = type.value, label = label.value.trim(), amount = amount!!,
                        supplier = supplier.value.ifBlank { null }, budgetLabel = budgetLabel.value.ifBlank { null },
                        notes = notes.value.ifBlank { null }, virtualAccountId = va.value?.id,
                    ),
                )
            }) { Text(s.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}
