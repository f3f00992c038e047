/*
 * Lists subventions with their tranches and their received and remaining amounts, and holds the
 * dialogs that create, edit and delete subventions and tranches. One effect, keyed on reloadKey,
 * reloads every subvention, its tranches, its received total and the virtual accounts. Each write
 * goes through launchSafely and bumps reloadKey only after it succeeds, so a failure leaves the
 * lists as they were and shows its message in LockErrorDialog. SubventionForm and TrancheForm hold
 * their own text state and return a built model to the screen, which stores it. prefillId lets
 * another screen open the edit form for one subvention.
 */
package ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import auth.canWrite
import i18n.LocalStrings
import model.AppCategory
import model.Subvention
import model.SubventionTranche
import model.VirtualAccount
import org.koin.compose.koinInject
import repository.SubventionRepository
import repository.VirtualAccountRepository
import ui.component.LockErrorDialog
import ui.component.formatAmount
import ui.component.formatDate
import ui.component.launchSafely

/** Subventions: list with tranches, received and remaining amounts; form; delete; add / delete a tranche. */
@Composable
fun SubventionsScreen(prefillId: MutableState<Int?>) {
    val strings = LocalStrings.current
    val repo = koinInject<SubventionRepository>()
    val vaRepo = koinInject<VirtualAccountRepository>()
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf(listOf<Subvention>()) }
    var tranches by remember { mutableStateOf(mapOf<Int, List<SubventionTranche>>()) }
    var received by remember { mutableStateOf(mapOf<Int, Double>()) }
    var accounts by remember { mutableStateOf(listOf<VirtualAccount>()) }
    // Incrementing this reruns the load effect; every successful write does it instead of patching
    // the lists locally.
    var reloadKey by remember { mutableStateOf(0) }
    var showForm by remember { mutableStateOf(false) }
    var editItem by remember { mutableStateOf<Subvention?>(null) }
    // The subvention whose tranche dialog is open; null keeps that dialog hidden.
    var trancheFor by remember { mutableStateOf<Subvention?>(null) }
    // Kept as a plain MutableState because the launchSafely error callbacks write it and
    // LockErrorDialog shows it while it is non-null; dismissing the dialog sets it back to null.
    val error = remember { mutableStateOf<String?>(null) }
    // When false, every button that changes data is disabled. The dialogs do not check it
    // themselves; they can only be opened through those buttons.
    val writable = canWrite(AppCategory.SUBVENTIONS)

    // Makes one getAll call, then one getTranches and one getTotalReceived call per subvention, so
    // n subventions cost 2n + 2 repository calls in all. items is set last, so the prefill effect,
    // which is keyed on items, runs after the maps from the same load are in place.
    LaunchedEffect(reloadKey) {
        val all = repo.getAll()
        tranches = all.associate { it.id to repo.getTranches(it.id) }
        received = all.associate { it.id to repo.getTotalReceived(it.id) }
        accounts = vaRepo.getAll()
        items = all
    }
    // Keyed on items as well, so a prefillId set before the first load is tried again once the
    // list arrives. An id that is not found leaves prefillId unchanged. Clearing it after a match
    // stops the form from reopening on later reloads.
    LaunchedEffect(prefillId.value, items) {
        val found = items.find { it.id == prefillId.value } ?: return@LaunchedEffect
        editItem = found
        showForm = true
        prefillId.value = null
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(strings.subventionsTitle, style = MaterialTheme.typography.headlineSmall)
        // A null editItem makes SubventionForm start empty and build a new record.
        Button(onClick = { editItem = null; showForm = true }, enabled = writable) { Text(strings.newSubvention) }
        if (items.isEmpty()) Text(strings.noSubventions)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(items, key = { it.id }) { s ->
                val got = received[s.id] ?: 0.0
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(s.financeur + if (s.isForeignOrigin) "  ${strings.foreignOriginBadge}" else "", style = MaterialTheme.typography.titleMedium)
                        Text("${strings.totalAmountPromisedField} : ${formatAmount(s.montantTotal)} — ${formatDate(s.dateDebut)}" +
                            (s.dateFin?.let { " → ${formatDate(it)}" } ?: ""))
                        // Remaining is promised minus received, with no floor. For example, 1000
                        // promised and 1200 received shows -200.
                        Text("${strings.totalReceivedLabel} : ${formatAmount(got)} — ${strings.remainingToReceiveLabel} : ${formatAmount(s.montantTotal - got)}")
                        Text(strings.tranchesTitle, style = MaterialTheme.typography.labelLarge)
                        // A subvention with no loaded entry shows the empty-tranches text.
                        val list = tranches[s.id].orEmpty()
                        if (list.isEmpty()) Text(strings.noTranches)
                        list.forEach { t ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The account name is left blank when the tranche's account id is
                                // not among the loaded accounts.
                                Text("${formatDate(t.date)} — ${formatAmount(t.montant)} — ${accounts.find { it.id == t.virtualAccountId }?.name ?: ""}")
                                TextButton(enabled = writable, onClick = {
                                    scope.launchSafely({ error.value = it }) { repo.deleteTranche(t.id); reloadKey++ }
                                }) { Text(strings.delete) }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            TextButton(enabled = writable, onClick = { trancheFor = s }) { Text(strings.newTranche) }
                            TextButton(enabled = writable, onClick = { editItem = s; showForm = true }) { Text(strings.modify) }
                            // Deleting the subvention goes straight to the repository, with no
                            // confirmation step.
                            TextButton(enabled = writable, onClick = {
                                scope.launchSafely({ error.value = it }) { repo.delete(s.id); reloadKey++ }
                            }) { Text(strings.delete) }
                        }
                    }
                }
            }
        }
    }

    // id 0 is taken as a new record and inserted; any other id is updated. The form closes only
    // after the store succeeds, so on an error it stays open with its input and the error dialog
    // shows above it.
    if (showForm) SubventionForm(editItem, onDismiss = { showForm = false; editItem = null }) { s ->
        scope.launchSafely({ error.value = it }) {
            if (s.id == 0) repo.insert(s) else repo.update(s)
            showForm = false
            editItem = null
            reloadKey++
        }
    }
    // The tranche dialog shows while trancheFor is set. Like the subvention form, it closes only
    // once addTranche succeeds.
    trancheFor?.let { s ->
        TrancheForm(s, accounts, onDismiss = { trancheFor = null }) { t ->
            scope.launchSafely({ error.value = it }) {
                repo.addTranche(t)
                trancheFor = null
                reloadKey++
            }
        }
    }
    LockErrorDialog(error.value) { error.value = null }
}

/**
 * Each field is seeded once from item through remember. The dialog is composed only while showForm
 * is true, so each opening starts from the current editItem.
 */
@Composable
private fun SubventionForm(item: Subvention?, onDismiss: () -> Unit, onSave: (Subvention) -> Unit) {
    val strings = LocalStrings.current
    var financeur by remember { mutableStateOf(item?.financeur ?: "") }
    // An existing amount is shown through Double.toString, so 1500 appears as "1500.0". That text
    // parses back unchanged.
    var total by remember { mutableStateOf(item?.montantTotal?.toString() ?: "") }
    // A new subvention starts on today's date, shown in the same text form that
    // parseSubventionDate reads.
    var start by remember { mutableStateOf(formatDate(item?.dateDebut ?: System.currentTimeMillis())) }
    var end by remember { mutableStateOf(item?.dateFin?.let { formatDate(it) } ?: "") }
    var foreign by remember { mutableStateOf(item?.isForeignOrigin ?: false) }
    var notes by remember { mutableStateOf(item?.notes ?: "") }
    // A comma is accepted as the decimal mark, so "12,5" gives 12.5. Zero, negative or unparsable
    // text gives null, which disables saving.
    val amt = total.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
    val startDay = parseSubventionDate(start)
    val endDay = parseSubventionDate(end)
    // The end date may be left empty; if anything is typed there, it must parse.
    val valid = financeur.isNotBlank() && amt != null && startDay != null && (end.isBlank() || endDay != null)
    // Save is enabled only while valid holds, which is what the !! in its handler rely on. A new
    // record is copied from a blank Subvention, and an edit is copied from item, so the id and any
    // fields the form does not show are kept. The funder name is trimmed, and blank notes are
    // stored as null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (item == null) strings.newSubvention else strings.modify) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(financeur, { financeur = it }, label = { Text(strings.funderField) }, singleLine = true)
                OutlinedTextField(total, { total = it }, label = { Text(strings.totalAmountPromisedField) }, singleLine = true)
                OutlinedTextField(start, { start = it }, label = { Text(strings.startDateField) }, singleLine = true)
                OutlinedTextField(end, { end = it }, label = { Text(strings.endDateOptionalField) }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(foreign, { foreign = it })
                    Text(strings.foreignOriginGeneric)
                }
                OutlinedTextField(notes, { notes = it }, label = { Text(strings.notes) })
            }
        },
        confirmButton = {
            Button(enabled = valid, onClick = {
                onSave((item ?: Subvention(financeur = "", montantTotal = 0.0, dateDebut = 0L)).copy(
                    financeur = financeur.trim(), montantTotal = amt!!, dateDebut = startDay!!, dateFin = endDay,
                    isForeignOrigin = foreign, notes = notes.ifBlank { null }))
            }) { Text(strings.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
    )
}

@Composable
private fun TrancheForm(s: Subvention, accounts: List<VirtualAccount>, onDismiss: () -> Unit, onSave: (SubventionTranche) -> Unit) {
    val strings = LocalStrings.current
    var amount by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(formatDate(System.currentTimeMillis())) }
    var notes by remember { mutableStateOf("") }
    // Stays null until an account is picked, and saving is disabled until then. With an empty
    // accounts list, no tranche can be saved.
    val account = remember { mutableStateOf<VirtualAccount?>(null) }
    // VaDropdownContent receives both this and the account state, so it can set the choice and the
    // menu's open flag directly.
    val expanded = remember { mutableStateOf(false) }
    // Parsed the same way as the subvention amount: a comma is taken as the decimal mark, and only
    // positive values are kept.
    val amt = amount.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
    val day = parseSubventionDate(date)
    // The saved tranche is linked to s.id and to the chosen account's id. Its date is the parsed
    // day, and blank notes become null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${strings.newTranche} — ${s.financeur}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(amount, { amount = it }, label = { Text(strings.trancheAmountField) }, singleLine = true)
                OutlinedTextField(date, { date = it }, label = { Text(strings.trancheDateField) }, singleLine = true)
                Box {
                    // The button text shows the chosen account name, or a dash while none is
                    // picked.
                    OutlinedButton(onClick = { expanded.value = true }) { Text("${strings.receptionAccountField} : ${account.value?.name ?: "—"}") }
                    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                        VaDropdownContent(accounts, account, expanded)
                    }
                }
                OutlinedTextField(notes, { notes = it }, label = { Text(strings.notes) })
            }
        },
        confirmButton = {
            Button(enabled = amt != null && day != null && account.value != null, onClick = {
                onSave(SubventionTranche(subventionId = s.id, date = day!!, montant = amt!!, virtualAccountId = account.value!!.id, notes = notes.ifBlank { null }))
            }) { Text(strings.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
    )
}

/** "dd/MM/yyyy" → epoch ms at local midnight, or null when the text is no such date. */
private fun parseSubventionDate(text: String): Long? =
    parseDateInput(text)
