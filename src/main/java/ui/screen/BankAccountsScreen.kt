package ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import i18n.LocalStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.BankAccount
import model.BankStatementLine
import model.ImportBatch
import org.koin.compose.koinInject
import repository.AccountingRepository
import repository.BankAccountRepository
import repository.BankStatementLineRepository
import repository.ImportBatchRepository
import repository.VirtualAccountRepository
import ui.component.AmanahOutlinedButton
import ui.component.StatCard
import ui.component.formatAmount
import ui.component.formatDate

/** Comptes bancaires : création/modification, compte par défaut, soldes, lignes de relevé importées, annulation d'un import. */
@Composable
fun BankAccountsScreen(bankAccountSearchPrefillId: MutableState<Int?>) {
    val strings = LocalStrings.current
    val repo: BankAccountRepository = koinInject()
    val accountingRepo: AccountingRepository = koinInject()
    val bankStatementLineRepo: BankStatementLineRepository = koinInject()
    val importBatchRepo: ImportBatchRepository = koinInject()
    val vaRepo: VirtualAccountRepository = koinInject()
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<BankAccount>>(emptyList()) }
    val balances = remember { mutableStateOf<Map<Int, Double>>(emptyMap()) }
    val undepositedTotal = remember { mutableStateOf(0.0) }
    val loading = remember { mutableStateOf(true) }
    val selected = remember { mutableStateOf<BankAccount?>(null) }
    val showForm = remember { mutableStateOf(false) }
    val editItem = remember { mutableStateOf<BankAccount?>(null) }
    val lines = remember { mutableStateOf<List<BankStatementLine>>(emptyList()) }
    val batches = remember { mutableStateOf<List<ImportBatch>>(emptyList()) }
    val batchToCancel = remember { mutableStateOf<Int?>(null) }
    val cancelImport = rememberCancelImport()

    LaunchedEffect(Unit) { refresh(scope, repo, items, balances, undepositedTotal, loading, selected) }
    LaunchedEffect(bankAccountSearchPrefillId.value, items.value) {
        val hit = items.value.firstOrNull { it.id == bankAccountSearchPrefillId.value } ?: return@LaunchedEffect
        setSelectedAccount(selected, hit)
        bankAccountSearchPrefillId.value = null
    }
    LaunchedEffect(selected.value) {
        lines.value = selected.value?.let { bankStatementLineRepo.getForAccount(it.id) }.orEmpty()
        batches.value = importBatchRepo.getAll()
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings.bankAccountsTitle, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            Button(onClick = { setEditItem(editItem, null); setShowForm(showForm, true) }) { Text(strings.newBankAccount) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard(strings.totalBankBalancesLabel, formatAmount(balances.value.values.sum()), Modifier.weight(1f))
            StatCard(strings.undepositedCashCardLabel, formatAmount(undepositedTotal.value), Modifier.weight(1f), subtitle = strings.undepositedCashCardHint)
        }
        if (items.value.isEmpty() && !loading.value) Text(strings.noBankAccounts)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(items.value, key = { it.id }) { account ->
                Column(Modifier.fillMaxWidth().testTag("account-${account.id}").clickable { setSelectedAccount(selected, account) }.padding(vertical = 6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("${account.name} (${account.pcgNumber})", style = MaterialTheme.typography.titleMedium)
                        if (account.isDefault) Text(strings.defaultBankAccountBadge, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.weight(1f))
                        Text("${strings.realBankBalanceLabel} : ${formatAmount(balances.value[account.id] ?: 0.0)}")
                        if (!account.isDefault) TextButton(onClick = {
                            scope.launch { setDefaultAccountAction(repo, account, scope, items, balances, undepositedTotal, loading, selected) }
                        }) { Text(strings.setAsDefaultAction) }
                        TextButton(onClick = { setEditItem(editItem, account); setShowForm(showForm, true) }) { Text(strings.modify) }
                        TextButton(onClick = {
                            scope.launch { deleteAccountAction(repo, account, selected, scope, items, balances, undepositedTotal, loading) }
                        }) { Text(strings.delete) }
                    }
                    Text(
                        account.lastStatementImportMonth?.let { month ->
                            "${strings.lastImportedMonthLabel} : $month — ${strings.lastStatementBalanceLabel} : ${formatAmount(account.lastStatementEndingBalance ?: 0.0)}"
                        } ?: strings.neverImportedHint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (selected.value?.id == account.id) {
                    Column(Modifier.padding(start = 24.dp)) {
                        Text(strings.importedLinesTitle, style = MaterialTheme.typography.titleSmall)
                        if (lines.value.isEmpty()) Text(strings.noImportedLinesYet)
                        for ((batchId, batchLines) in lines.value.groupBy { it.importBatchId }) {
                            val batch = batches.value.firstOrNull { it.id == batchId }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(batch?.let { "${it.fileName} — ${formatDate(it.importDate)}" } ?: strings.legacyImportBatchLabel, Modifier.weight(1f))
                                if (batchId != null) TextButton(onClick = { batchToCancel.value = batchId }) { Text(strings.cancelImportAction) }
                            }
                            for (line in batchLines) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(formatDate(line.date))
                                Text(line.label, Modifier.weight(1f))
                                Text(formatAmount(line.amount))
                            }
                        }
                    }
                }
            }
        }
    }

    if (showForm.value) BankAccountForm(editItem.value, repo, accountingRepo, showForm, editItem, scope, items, balances, undepositedTotal, loading, selected)

    batchToCancel.value?.let { batchId ->
        AlertDialog(
            onDismissRequest = { batchToCancel.value = null },
            title = { Text(strings.cancelImportTitle) },
            text = { Text("${strings.cancelImportConfirm}. ${strings.cancelImportAlsoRemovesAlignment}") },
            confirmButton = {
                Button(onClick = {
                    batchToCancel.value = null
                    val account = selected.value ?: return@Button
                    scope.launch {
                        cancelImport(batches.value.firstOrNull { it.id == batchId } ?: ImportBatch(batchId, "BANK_STATEMENT", "", 0L, 0))
                        vaRepo.deleteTransactions(vaRepo.getTransactionsByBatch("OPENING_BALANCE", batchId).map { it.id })
                        repo.clearStatementImport(account.id)
                        lines.value = bankStatementLineRepo.getForAccount(account.id)
                        refresh(scope, repo, items, balances, undepositedTotal, loading, selected)
                    }
                }) { Text(strings.cancelImportAction) }
            },
            dismissButton = { TextButton(onClick = { batchToCancel.value = null }) { Text(strings.cancel) } },
        )
    }
}

/** Annulation d'un import (relevé ou Excel) : les enregistrements créés par le lot, ses lignes, puis le lot, et [batches] relu (deleteBatchAndReload). */
@Composable
internal fun rememberCancelImport(batches: MutableState<List<ImportBatch>> = remember { mutableStateOf(emptyList()) }): suspend (ImportBatch) -> Unit {
    val donationRepo: repository.DonationRepository = koinInject()
    val cotisationRepo: repository.CotisationRepository = koinInject()
    val donorRepo: repository.DonorRepository = koinInject()
    val expenseRepo: repository.GlobalExpenseRepository = koinInject()
    val collectionRepo: repository.CollectionRepository = koinInject()
    val serviceRepo: repository.ServiceRepository = koinInject()
    val goodsRepo: repository.GoodsSaleRepository = koinInject()
    val loanRepo: repository.LoanRepository = koinInject()
    val pledgeRepo: repository.PledgeRepository = koinInject()
    val revenusDiversRepo: repository.RevenusDiversRepository = koinInject()
    val immobilisationRepo: repository.ImmobilisationRepository = koinInject()
    val bankStatementLineRepo: BankStatementLineRepository = koinInject()
    val batchRepo: ImportBatchRepository = koinInject()
    return { batch ->
        deleteBatchAndReload(
            batch, donationRepo, cotisationRepo, donorRepo, expenseRepo, collectionRepo, serviceRepo, goodsRepo,
            loanRepo, pledgeRepo, revenusDiversRepo, immobilisationRepo, bankStatementLineRepo, batchRepo, batches,
        )
    }
}

@Composable
private fun BankAccountForm(
    initial: BankAccount?,
    repo: BankAccountRepository,
    accountingRepo: AccountingRepository,
    showForm: MutableState<Boolean>,
    editItem: MutableState<BankAccount?>,
    scope: CoroutineScope,
    items: MutableState<List<BankAccount>>,
    balances: MutableState<Map<Int, Double>>,
    undepositedTotal: MutableState<Double>,
    loading: MutableState<Boolean>,
    selected: MutableState<BankAccount?>,
) {
    val strings = LocalStrings.current
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val pcgNumber = remember { mutableStateOf(initial?.pcgNumber ?: "") }
    val notes = remember { mutableStateOf(initial?.notes ?: "") }
    val openingBalance = remember { mutableStateOf(initial?.openingBalance?.toString() ?: "") }
    val openingDate = remember { mutableStateOf(initial?.openingBalanceDate?.let(::formatDate) ?: "") }
    val pcgLocked = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(initial) {
        pcgLocked.value = initial != null && accountingRepo.getLinesByAccountNumber(initial.pcgNumber).isNotEmpty()
    }

    AlertDialog(
        onDismissRequest = { setShowForm(showForm, false) },
        title = { Text(initial?.name ?: strings.newBankAccount) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(strings.bankAccountNameField) })
                // The number is given by the repository at creation; it can be changed afterwards
                // as long as no entry uses it.
                if (initial != null) OutlinedTextField(
                    pcgNumber.value, { pcgNumber.value = it }, enabled = !pcgLocked.value,
                    label = { Text(strings.pcgNumberLabel) },
                    supportingText = if (pcgLocked.value) ({ Text(strings.pcgNumberLockedHint) }) else null,
                )
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text(strings.notes) })
                Text(strings.openingBalanceSectionTitle, style = MaterialTheme.typography.titleSmall)
                Text(strings.openingBalanceHint, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(openingBalance.value, { openingBalance.value = it }, label = { Text(strings.openingBalanceLabel) })
                OutlinedTextField(openingDate.value, { openingDate.value = it }, label = { Text(strings.openingBalanceDateLabel) })
                formError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = name.value.isNotBlank(), onClick = {
                val pcg = pcgNumber.value.trim()
                if (initial != null && items.value.any { it.id != initial.id && it.pcgNumber == pcg }) {
                    formError.value = strings.pcgNumberTakenError
                    return@Button
                }
                val item = (initial ?: BankAccount(name = "", pcgNumber = "")).copy(
                    name = name.value.trim(),
                    pcgNumber = pcg,
                    notes = notes.value.ifBlank { null },
                    openingBalance = parseEnteredAmount(openingBalance.value),
                    openingBalanceDate = parseEnteredDate(openingDate.value),
                )
                scope.launch { saveAccountAction(item, repo, showForm, editItem, scope, items, balances, undepositedTotal, loading, selected) }
            }) { Text(strings.save) }
        },
        dismissButton = { TextButton(onClick = { setShowForm(showForm, false) }) { Text(strings.cancel) } },
    )
}

/** Recharge les comptes, leur vrai solde et le total non déposé ; la sélection suit le compte rechargé. */
internal fun refresh(
    scope: CoroutineScope,
    repo: BankAccountRepository,
    items: MutableState<List<BankAccount>>,
    balances: MutableState<Map<Int, Double>>,
    undepositedTotal: MutableState<Double>,
    loading: MutableState<Boolean>,
    selected: MutableState<BankAccount?>,
) {
    scope.launch {
        loading.value = true
        val accounts = repo.getAll()
        balances.value = accounts.associate { it.id to repo.computeRealBalance(it) }
        undepositedTotal.value = repo.computeUndepositedTotal()
        items.value = accounts
        selected.value = selected.value?.let { s -> accounts.firstOrNull { it.id == s.id } }
        loading.value = false
    }
}

internal fun setShowForm(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setEditItem(state: MutableState<BankAccount?>, value: BankAccount?) { state.value = value }

internal fun setSelectedAccount(state: MutableState<BankAccount?>, value: BankAccount?) { state.value = value }
