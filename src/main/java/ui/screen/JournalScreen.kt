/*
 * Shows the accounting journal: a panel of fiscal years above the list of entries, plus dialogs
 * for manual entry and for locking a year. Three lists held in Compose state (entries, chart of
 * accounts, year closures) are filled by refresh. Closing a year, locking a year and saving a
 * manual entry each call refresh again after the repository write, so the screen is re-read rather
 * than patched. Each year row offers closing while it has no closure, locking once it has an
 * unlocked closure, and FEC export in every case. Failures from these actions go to one shared
 * errorMessage state, which a single error dialog reports.
 */
package ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.ChartOfAccount
import model.FiscalYearClosure
import model.JournalEntry
import model.JournalLine
import org.koin.compose.koinInject
import repository.AccountingRepository
import repository.FiscalYearRepository
import service.FecExportService
import ui.component.AmanahOutlinedButton
import ui.component.LockErrorDialog
import ui.component.formatAmount
import ui.component.formatDate
import ui.component.launchSafely

/** Journal: pièces et leurs lignes, saisie manuelle, clôture et verrouillage des exercices, export FEC. */
@Composable
fun JournalScreen(journalSearchPrefillId: MutableState<Int?>) {
    val strings = LocalStrings.current
    val accountingRepo: AccountingRepository = koinInject()
    val fiscalYearRepo: FiscalYearRepository = koinInject()
    val fecExportService: FecExportService = koinInject()
    val scope = rememberCoroutineScope()
    // Filled only by refresh, newest first; both the year panel and the entry list read it.
    val entries = remember { mutableStateOf<List<JournalEntry>>(emptyList()) }
    val accounts = remember { mutableStateOf<List<ChartOfAccount>>(emptyList()) }
    val closures = remember { mutableStateOf<List<FiscalYearClosure>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Id of the one entry whose lines are shown; null means every entry is collapsed, so opening
    // one entry closes the one opened before.
    val expandedId = remember { mutableStateOf<Int?>(null) }
    // Journal lines keyed by entry id; an expanded entry shows only what is cached here, so a
    // missing key renders no line rows.
    val linesCache = remember { mutableStateOf<Map<Int, List<JournalLine>>>(emptyMap()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val showForm = remember { mutableStateOf(false) }
    // Non-null only while the lock confirmation dialog is open for that year.
    val yearToLock = remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, so the initial load runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { refresh(scope, accountingRepo, fiscalYearRepo, entries, accounts, closures, loading) }
    // The search opens the journal on one entry: it is expanded, then the prefill is cleared.
    LaunchedEffect(journalSearchPrefillId.value, entries.value) {
        val entry = entries.value.firstOrNull { it.id == journalSearchPrefillId.value } ?: return@LaunchedEffect
        // Passes false as the current expanded state, so this is the same action the row click
        // would run on a collapsed entry.
        ToggleExpandAction(false, entry, scope, expandedId, accountingRepo, linesCache).invoke()
        journalSearchPrefillId.value = null
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings.journalTitle, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            Button(onClick = { showForm.value = true }) { Text(strings.newManualEntry) }
        }
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            item { Text(strings.fiscalYearClosuresTitle, style = MaterialTheme.typography.titleMedium) }
            // Years come from both entry dates and closures, deduplicated and newest first; for
            // example entries dated 2023 and 2024 plus a closure for 2022 give 2024, 2023, 2022.
            val years = (entries.value.map { yearOf(it.date) } + closures.value.map { it.year }).distinct().sortedDescending()
            items(years) { year ->
                val closure = closures.value.firstOrNull { it.year == year }
                Row(Modifier.testTag("year-$year"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("$year", Modifier.width(60.dp))
                    Text(if (closure?.locked == true) strings.yearLockedLabel else strings.yearOpenLabel, Modifier.width(100.dp))
                    if (closure != null) Text("${strings.reportANouveauLabel} : ${formatAmount(closure.reportANouveau)}")
                    // Closing is offered only while the year has no closure record; once closed,
                    // the row shows the carried-forward amount instead.
                    if (closure == null) AmanahOutlinedButton(onClick = {
                        scope.launchSafely({ errorMessage.value = it }) {
                            // The year's result is computed from that year's lines before
                            // closeYear runs and is passed as its third argument, which the row
                            // then shows as the report à nouveau.
                            fiscalYearRepo.closeYear(year, System.currentTimeMillis(), yearResult(accountingRepo, year))
                            refresh(scope, accountingRepo, fiscalYearRepo, entries, accounts, closures, loading)
                        }
                    }, label = strings.closeYearButton)
                    // Locking needs an existing, unlocked closure, so a year has to be closed
                    // before it can be locked.
                    if (closure != null && !closure.locked) AmanahOutlinedButton(onClick = { yearToLock.value = year }, label = strings.lockYearButton)
                    AmanahOutlinedButton(onClick = {
                        scope.launch {
                            // A true result shows the success message; false clears the message
                            // and reports the not-locked error in the shared error dialog.
                            message.value = if (fecExportService.exportFec(year)) strings.exportSuccess else null
                            if (message.value == null) errorMessage.value = strings.fecExerciseNotLockedError
                        }
                    }, label = strings.fecExportButton)
                }
            }

            // Keyed by entry id so each row keeps its identity when refresh reorders or removes
            // entries.
            items(entries.value, key = { it.id }) { entry ->
                val isExpanded = expandedId.value == entry.id
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = ToggleExpandAction(isExpanded, entry, scope, expandedId, accountingRepo, linesCache)),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(formatDate(entry.date))
                        Text(entry.journalCode)
                        Text(entry.pieceRef)
                        Text(entry.label, Modifier.weight(1f))
                    }
                    if (isExpanded) {
                        for (line in linesCache.value[entry.id].orEmpty()) {
                            Row(Modifier.padding(start = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text("${line.accountNumber} ${line.accountLabel}", Modifier.weight(1f))
                                // A zero amount prints an empty cell, so a line normally shows
                                // only its debit or only its credit.
                                Text(if (line.debit > 0) "${strings.debitLabel} ${formatAmount(line.debit)}" else "")
                                Text(if (line.credit > 0) "${strings.creditLabel} ${formatAmount(line.credit)}" else "")
                            }
                        }
                        // Only reachable from an expanded entry, so a delete always follows
                        // opening that entry.
                        TextButton(onClick = DeleteEntryClick(scope, fiscalYearRepo, entry, accountingRepo, errorMessage, expandedId, entries, accounts, closures, loading)) {
                            Text(strings.delete)
                        }
                    }
                }
            }
        }
    }

    // The dialog's fields live in its own remembered state, which is dropped whenever showForm
    // turns false, so each opening starts from an empty form.
    if (showForm.value) ManualEntryDialog(accountingRepo, fiscalYearRepo, scope, showForm, errorMessage, entries, accounts, closures, loading)

    yearToLock.value?.let { year ->
        AlertDialog(
            onDismissRequest = { yearToLock.value = null },
            title = { Text("${strings.lockYearButton} $year") },
            text = { Text(strings.confirmLockYear) },
            confirmButton = {
                Button(onClick = {
                    yearToLock.value = null
                    scope.launchSafely({ errorMessage.value = it }) {
                        fiscalYearRepo.lockYear(year)
                        refresh(scope, accountingRepo, fiscalYearRepo, entries, accounts, closures, loading)
                    }
                }) { Text(strings.lockYearButton) }
            },
            dismissButton = { TextButton(onClick = { yearToLock.value = null }) { Text(strings.cancel) } },
        )
    }
    // Dismissal clears the shared error state so the next failure can be shown.
    LockErrorDialog(errorMessage.value) { errorMessage.value = null }
}

/** Saisie d'une écriture manuelle : refusée si elle n'est pas équilibrée ou si l'exercice est verrouillé. */
@Composable
private fun ManualEntryDialog(
    accountingRepo: AccountingRepository,
    fiscalYearRepo: FiscalYearRepository,
    scope: CoroutineScope,
    showForm: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    entries: MutableState<List<JournalEntry>>,
    accounts: MutableState<List<ChartOfAccount>>,
    closures: MutableState<List<FiscalYearClosure>>,
    loading: MutableState<Boolean>,
) {
    val strings = LocalStrings.current
    // Default journal code the user can overwrite; it is trimmed before recording.
    val journalCode = remember { mutableStateOf("OD") }
    // Prefilled with today in the same format parseEnteredDate reads back.
    val date = remember { mutableStateOf(formatDate(System.currentTimeMillis())) }
    val pieceRef = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    // Each triple holds account, debit and credit text as typed; the form starts with two lines,
    // the minimum for a debit and a credit.
    val lines = remember { mutableStateOf(listOf(Triple("", "", ""), Triple("", "", ""))) }
    val formError = remember { mutableStateOf<String?>(null) }

    // Copies the list and replaces one index, so the state receives a new list and each typed
    // character recomposes that row.
    fun setLine(i: Int, line: Triple<String, String, String>) { lines.value = lines.value.toMutableList().also { it[i] = line } }

    AlertDialog(
        onDismissRequest = { showForm.value = false },
        title = { Text(strings.newManualEntry) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(journalCode.value, { journalCode.value = it }, label = { Text(strings.journalCodeLabel) }, modifier = Modifier.width(100.dp))
                    OutlinedTextField(date.value, { date.value = it }, label = { Text(strings.date) }, modifier = Modifier.width(140.dp))
                    OutlinedTextField(pieceRef.value, { pieceRef.value = it }, label = { Text(strings.pieceRefLabel) })
                }
                OutlinedTextField(label.value, { label.value = it }, label = { Text(strings.entryLabelField) }, modifier = Modifier.fillMaxWidth())
                lines.value.forEachIndexed { i, (account, debit, credit) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(account, { setLine(i, Triple(it, debit, credit)) }, label = { Text(strings.pcgNumberLabel) }, modifier = Modifier.weight(2f))
                        OutlinedTextField(debit, { setLine(i, Triple(account, it, credit)) }, label = { Text(strings.debitLabel) }, modifier = Modifier.weight(1f))
                        OutlinedTextField(credit, { setLine(i, Triple(account, debit, it)) }, label = { Text(strings.creditLabel) }, modifier = Modifier.weight(1f))
                    }
                }
                TextButton(onClick = { lines.value = lines.value + Triple("", "", "") }) { Text(strings.addLine) }
                formError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = {
                val day = parseEnteredDate(date.value)
                val journalLines = lines.value.filter { it.first.isNotBlank() }.map { (account, debit, credit) ->
                    JournalLine(
                        accountNumber = account.trim(),
                        accountLabel = accounts.value.firstOrNull { it.number == account.trim() }?.label ?: account.trim(),
                        debit = parseEnteredAmount(debit),
                        credit = parseEnteredAmount(credit),
                        label = label.value,
                    )
                }
                val totalDebit = journalLines.sumOf { it.debit }
                if (day == null) {
                    formError.value = strings.date
                } else if (journalLines.isEmpty() || totalDebit == 0.0 || abs(totalDebit - journalLines.sumOf { it.credit }) >= 0.01) {
                    formError.value = strings.unbalancedEntryError
                } else scope.launchSafely({ errorMessage.value = it }) {
                    // The locked-year check runs before recordEntry, so a locked date leaves the
                    // form open with its values.
                    if (fiscalYearRepo.isDateLocked(day)) {
                        errorMessage.value = "Exercice clôturé et verrouillé : cette opération n'est plus modifiable."
                        return@launchSafely
                    }
                    try {
                        // Any repository exception is shown in the error dialog and keeps the form
                        // open; only a successful write closes it and reloads.
                        accountingRepo.recordEntry(journalCode.value.trim(), day, pieceRef.value.trim(), label.value.trim(), journalLines)
                    } catch (e: Exception) {
                        errorMessage.value = e.message ?: ""
                        return@launchSafely
                    }
                    showForm.value = false
                    refresh(scope, accountingRepo, fiscalYearRepo, entries, accounts, closures, loading)
                }
            }) { Text(strings.save) }
        },
        dismissButton = { TextButton(onClick = { showForm.value = false }) { Text(strings.cancel) } },
    )
}

/** Recharge les pièces (les plus récentes d'abord), le plan comptable et les clôtures. */
internal fun refresh(
    scope: CoroutineScope,
    accountingRepo: AccountingRepository,
    fiscalYearRepo: FiscalYearRepository,
    entries: MutableState<List<JournalEntry>>,
    accounts: MutableState<List<ChartOfAccount>>,
    closures: MutableState<List<FiscalYearClosure>>,
    loading: MutableState<Boolean>,
) {
    // Runs in a new coroutine and returns at once, so callers continue before the reload finishes;
    // the three loads then run one after another.
    scope.launch {
        loading.value = true
        // Newest date first, and among entries on the same date the higher id first.
        entries.value = accountingRepo.getEntries().sortedWith(compareByDescending<JournalEntry> { it.date }.thenByDescending { it.id })
        accounts.value = accountingRepo.getAllAccounts()
        closures.value = fiscalYearRepo.getAll()
        loading.value = false
    }
}

/** Résultat de l'exercice (produits de classe 7 moins charges de classe 6), reporté à nouveau à la clôture. */
internal suspend fun yearResult(accountingRepo: AccountingRepository, year: Int): Double {
    // Calendar is cleared before setting the date, so the start is midnight on 1 January in the
    // local time zone, with no leftover time fields.
    val start = Calendar.getInstance().apply { clear(); set(year, Calendar.JANUARY, 1) }.timeInMillis
    // One millisecond before the next year starts, making the range inclusive of the whole year.
    val end = Calendar.getInstance().apply { clear(); set(year + 1, Calendar.JANUARY, 1) }.timeInMillis - 1
    // Only accounts starting with 6 or 7 count, each line adding credit minus debit; for example
    // credit 1000 on 706, debit 300 on 606 and debit 700 on 512 give 700.
    return accountingRepo.getLinesInRange(start, end)
        .filter { it.accountNumber.startsWith("6") || it.accountNumber.startsWith("7") }
        .sumOf { it.credit - it.debit }
}

/**
 * Reads the year in the default time zone, matching the local calendar used by yearResult.
 */
private fun yearOf(ms: Long): Int = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.YEAR)

/** "dd/MM/yyyy" → epoch milliseconds (local time zone), or null when the text is not such a date. */
internal fun parseEnteredDate(text: String): Long? =
    parseDateInput(text)

/** Montant saisi, virgule ou point décimal ; vide ou illisible → 0. */
internal fun parseEnteredAmount(text: String): Double = text.trim().replace(" ", "").replace(',', '.').toDoubleOrNull() ?: 0.0
