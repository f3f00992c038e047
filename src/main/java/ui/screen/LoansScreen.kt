package ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import auth.canWrite
import i18n.LocalStrings
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.AppCategory
import model.Attachment
import model.ExportType
import model.Loan
import model.LoanAllocation
import model.LoanDirection
import model.LoanRepayment
import model.LoanStatus
import model.VirtualAccount
import org.koin.compose.koinInject
import repository.AttachmentRepository
import repository.LoanRepository
import repository.VirtualAccountRepository
import service.ExcelExportService
import ui.component.LockErrorDialog
import ui.component.StatCard
import ui.component.formatAmount
import ui.component.formatDate
import ui.component.launchSafely

/** Attachments of a loan (its CAC / accountant attestation) are stored under this source type. */
private const val LOAN_ATTESTATION_SOURCE = "LOAN"

/** Reloads the loans with their accounts' split, their repayments and which ones carry an attestation. */
internal fun refresh(
    scope: CoroutineScope,
    repo: LoanRepository,
    vaRepo: VirtualAccountRepository,
    attachmentRepo: AttachmentRepository,
    loans: MutableState<List<Loan>>,
    virtualAccounts: MutableState<List<VirtualAccount>>,
    loanAllocations: MutableState<Map<Int, List<LoanAllocation>>>,
    repaymentsByLoan: MutableState<Map<Int, List<LoanRepayment>>>,
    loanIdsWithAttestation: MutableState<Set<Int>>,
    loading: MutableState<Boolean>,
) {
    scope.launch {
        loading.value = true
        val list = repo.getAll()
        virtualAccounts.value = vaRepo.getAll()
        loanAllocations.value = repo.getAllocationsByLoanIds(list.map { it.id })
        repaymentsByLoan.value = repo.getAllRepayments().groupBy { it.loanId }
        loanIdsWithAttestation.value = attachmentRepo.getForSourceType(LOAN_ATTESTATION_SOURCE).map { it.sourceId }.toSet()
        loans.value = list
        loading.value = false
    }
}

private fun plusYears(ms: Long, years: Int) = Calendar.getInstance().apply { timeInMillis = ms; add(Calendar.YEAR, years) }.timeInMillis

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoansScreen(prefillId: MutableState<Int?>) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val repo = koinInject<LoanRepository>()
    val vaRepo = koinInject<VirtualAccountRepository>()
    val attachmentRepo = koinInject<AttachmentRepository>()
    val exportService = koinInject<ExcelExportService>()

    val loans = remember { mutableStateOf(emptyList<Loan>()) }
    val virtualAccounts = remember { mutableStateOf(emptyList<VirtualAccount>()) }
    val loanAllocations = remember { mutableStateOf(emptyMap<Int, List<LoanAllocation>>()) }
    val repaymentsByLoan = remember { mutableStateOf(emptyMap<Int, List<LoanRepayment>>()) }
    val loanIdsWithAttestation = remember { mutableStateOf(emptySet<Int>()) }
    val loading = remember { mutableStateOf(true) }
    val editLoan = remember { mutableStateOf<Loan?>(null) }
    val showForm = remember { mutableStateOf(false) }
    val formInstanceKey = remember { mutableStateOf(0) }
    val showRepaymentFor = remember { mutableStateOf<Loan?>(null) }
    val showMarkRepaidFor = remember { mutableStateOf<Loan?>(null) }
    val showExportDialog = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val lockError = remember { mutableStateOf<String?>(null) }
    val outstanding = remember { mutableStateOf(0.0 to 0.0) }
    val writable = canWrite(AppCategory.LOANS)
    val reload = {
        refresh(scope, repo, vaRepo, attachmentRepo, loans, virtualAccounts, loanAllocations, repaymentsByLoan, loanIdsWithAttestation, loading)
    }
    val onLockError: (String) -> Unit = { lockError.value = it }

    LaunchedEffect(Unit) { reload() }
    LaunchedEffect(loans.value) {
        val now = System.currentTimeMillis()
        outstanding.value = repo.getOutstandingAsOf(LoanDirection.OUTGOING, now) to repo.getOutstandingAsOf(LoanDirection.INCOMING, now)
    }
    LaunchedEffect(prefillId.value, loans.value) {
        val id = prefillId.value ?: return@LaunchedEffect
        loans.value.firstOrNull { it.id == id }?.let {
            EditLoanAction(it, editLoan, showForm, formInstanceKey, showRepaymentFor).invoke()
            prefillId.value = null
        }
    }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(s.loansTitle, style = MaterialTheme.typography.headlineSmall)
        Text(s.qardHassan, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard(s.lentOutstanding, formatAmount(outstanding.value.first))
            StatCard(s.borrowedOutstanding, formatAmount(outstanding.value.second))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                editLoan.value = null
                showRepaymentFor.value = null
                showForm.value = true
                formInstanceKey.value++
            }, enabled = writable) { Text(s.newLoan) }
            OutlinedButton(onClick = { showExportDialog.value = true }) { Text(s.exportExcel) }
        }
        message.value?.let { Text(it) }
        if (!loading.value && loans.value.isEmpty()) Text(s.noLoans)
        val list = loans.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(list.size, key = ItemKeyAt({ it.id }, list), contentType = ItemContentTypeAt({ null }, list)) { i ->
                val loan = list[i]
                val repaid = repaymentsByLoan.value[loan.id].orEmpty().sumOf { it.amount }
                val now = System.currentTimeMillis()
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(loan.personName, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    (if (loan.direction == LoanDirection.OUTGOING) s.loanOutgoing else s.loanIncoming) +
                                        " · ${s.startDatePrefix} ${formatDate(loan.startDate)} · ${s.maxDueDatePrefix} ${formatDate(loan.maxDueDate)}",
                                )
                                loanAllocations.value[loan.id]?.let { a -> Text("${s.accountColon} : " + a.joinToString { it.virtualAccountName }) }
                                Text("${s.repaidAmountLabel} ${formatAmount(repaid)} · ${s.remainingLabel} ${formatAmount((loan.amount - repaid).coerceAtLeast(0.0))}")
                                when {
                                    loan.status == LoanStatus.REPAID -> Text(s.repaid)
                                    loan.maxDueDate < now -> Text(s.overdueExclamation, color = MaterialTheme.colorScheme.error)
                                    else -> Text(s.dueDaysLabel.format((loan.maxDueDate - now) / 86_400_000))
                                }
                                if (loan.isOrganization && loan.id !in loanIdsWithAttestation.value) {
                                    Text(s.loanAttestationMissingBadge, color = MaterialTheme.colorScheme.error)
                                }
                            }
                            Text(formatAmount(loan.amount), style = MaterialTheme.typography.titleMedium)
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = ShowRepaymentAction(loan, showRepaymentFor, showForm, editLoan)) { Text(s.viewRepayments) }
                            if (writable) {
                                OutlinedButton(onClick = EditLoanAction(loan, editLoan, showForm, formInstanceKey, showRepaymentFor)) { Text(s.modify) }
                                if (loan.status != LoanStatus.REPAID) {
                                    OutlinedButton(onClick = MarkRepaidAction(loan, showMarkRepaidFor, showForm, editLoan, showRepaymentFor)) { Text(s.markRepaid) }
                                }
                                TextButton(onClick = DeleteLoanAction(
                                    scope, lockError, repo, loan, vaRepo, attachmentRepo, loans, virtualAccounts, loanAllocations,
                                    repaymentsByLoan, loanIdsWithAttestation, loading,
                                )) { Text(s.delete, color = MaterialTheme.colorScheme.error) }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showForm.value) {
        key(formInstanceKey.value) {
            LoanForm(editLoan.value, virtualAccounts.value, attachmentRepo, onDismiss = { showForm.value = false; editLoan.value = null }) {
                    loan, accountId, attestationPath, removedAttestation ->
                scope.launchSafely(onLockError) {
                    val id = if (loan.id == 0) repo.insert(loan, listOfNotNull(accountId?.let { it to 100.0 })) else { repo.update(loan); loan.id }
                    removedAttestation?.let { attachmentRepo.delete(it.id) }
                    attestationPath?.let { attachmentRepo.insert(LOAN_ATTESTATION_SOURCE, id, it) }
                    showForm.value = false
                    editLoan.value = null
                    reload()
                }
            }
        }
    }

    showRepaymentFor.value?.let { loan ->
        val repayments = repaymentsByLoan.value[loan.id].orEmpty()
        val remaining = loan.amount - repayments.sumOf { it.amount }
        val amountText = remember(loan.id) { mutableStateOf("") }
        val date = remember(loan.id) { mutableStateOf(formatDate(System.currentTimeMillis())) }
        val va = remember(loan.id) { mutableStateOf<VirtualAccount?>(null) }
        val amount = parseAmountInput(amountText.value)
        val dateMs = parseDateInput(date.value)
        val tooMuch = amount != null && amount > remaining + 0.005
        AlertDialog(
            onDismissRequest = { showRepaymentFor.value = null },
            title = { Text("${s.repaymentTitle} — ${loan.personName}") },
            text = {
                Column {
                    Text("${s.remainingDue} : ${formatAmount(remaining.coerceAtLeast(0.0))}")
                    repayments.forEach { r ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(formatDate(r.date))
                            Text(formatAmount(r.amount))
                            if (writable) TextButton(onClick = {
                                scope.launchSafely(onLockError) { repo.deleteRepayment(r.id); reload() }
                            }) { Text(s.delete) }
                        }
                    }
                    if (writable && remaining > 0.005) {
                        Text(s.addRepayment, style = MaterialTheme.typography.titleSmall)
                        OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text(s.repaidAmountField) }, isError = tooMuch)
                        if (tooMuch) Text(s.amountExceedsRemaining, color = MaterialTheme.colorScheme.error)
                        OutlinedTextField(date.value, { date.value = it }, label = { Text(s.date) }, isError = dateMs == null)
                        VaPicker(s.selectAccount, virtualAccounts.value, va)
                    }
                }
            },
            confirmButton = {
                if (writable && remaining > 0.005) {
                    Button(enabled = amount != null && amount > 0 && !tooMuch && dateMs != null && va.value != null, onClick = {
                        val repayment = LoanRepayment(loanId = loan.id, amount = amount!!, date = dateMs!!, virtualAccountId = va.value!!.id)
                        scope.launchSafely(onLockError) {
                            repo.insertRepayment(repayment)
                            amountText.value = ""
                            reload()
                        }
                    }) { Text(s.addRepayment) }
                }
            },
            dismissButton = { TextButton(onClick = { showRepaymentFor.value = null }) { Text(s.close) } },
        )
    }

    showMarkRepaidFor.value?.let { loan ->
        val remaining = loan.amount - repaymentsByLoan.value[loan.id].orEmpty().sumOf { it.amount }
        val va = remember(loan.id) { mutableStateOf<VirtualAccount?>(null) }
        AlertDialog(
            onDismissRequest = { showMarkRepaidFor.value = null },
            title = { Text(s.markRepaidDialogTitle) },
            text = {
                Column {
                    Text("${loan.personName} — ${s.remainingDue} : ${formatAmount(remaining.coerceAtLeast(0.0))}")
                    if (remaining > 0.005) VaPicker(s.selectAccount, virtualAccounts.value, va)
                }
            },
            confirmButton = {
                Button(enabled = remaining <= 0.005 || va.value != null, onClick = {
                    scope.launchSafely(onLockError) {
                        if (remaining > 0.005) {
                            repo.insertRepayment(LoanRepayment(loanId = loan.id, amount = remaining, date = System.currentTimeMillis(), virtualAccountId = va.value!!.id))
                        }
                        repo.updateStatus(loan.id, LoanStatus.REPAID)
                        showMarkRepaidFor.value = null
                        reload()
                    }
                }) { Text(s.markRepaid) }
            },
            dismissButton = { TextButton(onClick = { showMarkRepaidFor.value = null }) { Text(s.cancel) } },
        )
    }

    if (showExportDialog.value) {
        ScopePickerDialog(s.exportTitle, s.exportExcel, null, onConfirm = { rs ->
            showExportDialog.value = false
            scope.launch { message.value = if (exportService.exportCategory(ExportType.LOANS, rs)) s.exportSuccess else s.exportError }
        }, onDismiss = { showExportDialog.value = false })
    }

    LockErrorDialog(lockError.value) { lockError.value = null }
}

/**
 * New or edited loan. A new one takes its direction, amount, start date and (lent) the account it
 * is paid from; an edit changes the person, the due date and the notes. An organisation's loan
 * carries an attestation.
 */
@Composable
private fun LoanForm(
    edit: Loan?,
    virtualAccounts: List<VirtualAccount>,
    attachmentRepo: AttachmentRepository,
    onDismiss: () -> Unit,
    onSave: (Loan, Int?, String?, Attachment?) -> Unit,
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val direction = remember { mutableStateOf(edit?.direction ?: LoanDirection.OUTGOING) }
    val person = remember { mutableStateOf(edit?.personName ?: "") }
    val isOrganization = remember { mutableStateOf(edit?.isOrganization ?: false) }
    val amountText = remember { mutableStateOf(edit?.amount?.toString() ?: "") }
    val now = remember { System.currentTimeMillis() }
    val start = remember { mutableStateOf(formatDate(edit?.startDate ?: now)) }
    val due = remember { mutableStateOf(formatDate(edit?.maxDueDate ?: plusYears(now, 2))) }
    val notes = remember { mutableStateOf(edit?.notes ?: "") }
    val va = remember { mutableStateOf<VirtualAccount?>(null) }
    val attestation = remember { mutableStateOf<Attachment?>(null) }
    val removed = remember { mutableStateOf<Attachment?>(null) }
    val picked = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { if (edit != null) attestation.value = attachmentRepo.getForSource(LOAN_ATTESTATION_SOURCE, edit.id).firstOrNull() }

    val amount = parseAmountInput(amountText.value)
    val startMs = parseDateInput(start.value)
    val dueMs = parseDateInput(due.value)
    val dueBeforeStart = startMs != null && dueMs != null && dueMs < startMs
    val needsAccount = edit == null && direction.value == LoanDirection.OUTGOING
    val valid = person.value.isNotBlank() && amount != null && amount > 0 && startMs != null && dueMs != null &&
        !dueBeforeStart && (!needsAccount || va.value != null)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (edit != null) s.modify else s.newLoanQardHassan) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (edit == null) {
                    Text(s.direction)
                    Row {
                        FilterChip(direction.value == LoanDirection.OUTGOING, { direction.value = LoanDirection.OUTGOING }, { Text(s.loanOutgoing) })
                        FilterChip(direction.value == LoanDirection.INCOMING, { direction.value = LoanDirection.INCOMING }, { Text(s.loanIncoming) })
                    }
                }
                OutlinedTextField(person.value, { person.value = it }, label = { Text(s.personName) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isOrganization.value, { isOrganization.value = it })
                    Text(s.loanIsOrganization)
                }
                if (isOrganization.value) Text(s.loanRegulationAlert, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text(s.amount) }, enabled = edit == null)
                OutlinedTextField(start.value, { start.value = it }, label = { Text(s.loanStartDateField) }, enabled = edit == null, isError = startMs == null)
                OutlinedTextField(due.value, { due.value = it }, label = { Text(s.maxDueDate) }, isError = dueMs == null || dueBeforeStart)
                if (dueBeforeStart) Text(s.loanDueBeforeStart, color = MaterialTheme.colorScheme.error)
                Text(s.maxDurationRule, style = MaterialTheme.typography.bodySmall)
                if (needsAccount) {
                    Text(s.debitAccountRequired)
                    VaPicker(s.selectAccount, virtualAccounts, va)
                }
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text(s.notesOptional) })
                if (isOrganization.value) {
                    Text(s.loanAttestationSectionTitle, style = MaterialTheme.typography.titleSmall)
                    Text(picked.value?.let { java.io.File(it).name } ?: attestation.value?.originalFileName ?: s.noAttachments)
                    Row {
                        attestation.value?.let { a ->
                            TextButton(onClick = { scope.launch { attachmentRepo.openAttachment(a) } }) { Text(s.openAttachment) }
                        }
                        OutlinedButton(onClick = {
                            scope.launch { attachmentRepo.pickJustificatifFile()?.let { picked.value = it; removed.value = attestation.value } }
                        }) { Text(s.attachJustificatif) }
                    }
                }
            }
        },
        confirmButton = {
            Button(enabled = valid, onClick = {
                val base = edit ?: Loan(direction = direction.value, personName = "", amount = amount!!, startDate = startMs!!, maxDueDate = 0)
                onSave(
                    base.copy(personName = person.value.trim(), isOrganization = isOrganization.value, maxDueDate = dueMs!!, notes = notes.value.ifBlank { null }),
                    if (needsAccount) va.value?.id else null,
                    picked.value,
                    removed.value,
                )
            }) { Text(s.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}
