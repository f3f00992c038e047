/*
 * Shows every collection with its totals, deposit and validation state and card reconciliation,
 * and drives the dialogs for details, create or edit, reset, Excel export and PDF sheets.
 * CollectionsScreen owns a set of MutableState holders and hands them by reference to refresh and
 * to the action helpers, which write into them; Compose then recomposes from the new values. Every
 * write path (save, delete, mark deposited, reset by date range) ends by refreshing, so the list,
 * account names and reconciled amounts are always reloaded together. Each dialog is shown while
 * its own nullable or boolean state is set, and closing it means clearing that state.
 */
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import auth.canWrite
import i18n.AppStrings
import i18n.LocalStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.AppCategory
import model.AppSettings
import model.DonationCategory
import model.ExportType
import model.MosqueeCollection
import model.SignatureStamp
import model.SignatureStampType
import org.koin.compose.koinInject
import repository.BankStatementLineRepository
import repository.CollectionRepository
import repository.SettingsRepository
import repository.SignatureStampRepository
import repository.VirtualAccountRepository
import service.ExcelExportService
import service.PdfService
import ui.component.SignatureSlot
import ui.component.StatCard
import ui.component.formatAmount
import ui.component.formatDate

/**
 * Each label helper only reads one field of the given AppStrings, so the text follows whatever
 * strings object the caller passes for the current locale.
 */
internal fun CollectionsExportButtonLabel(strings: AppStrings) = strings.exportExcel
internal fun CollectionsResetButtonLabel(strings: AppStrings) = strings.resetButton
internal fun CollectionsNewFundraiserButtonLabel(strings: AppStrings) = strings.newFundraiser
internal fun CollectionsNewCollectionButtonLabel(strings: AppStrings) = strings.newCollection

/** Reloads the collections, their account names, reconciled card amounts, signatures and settings. */
internal fun refresh(
    scope: CoroutineScope,
    repo: CollectionRepository,
    vaRepo: VirtualAccountRepository,
    bankStatementLineRepo: BankStatementLineRepository,
    signatureStampRepo: SignatureStampRepository,
    settingsRepo: SettingsRepository,
    collections: MutableState<List<MosqueeCollection>>,
    accountNames: MutableState<Map<Int, String>>,
    cbReconciled: MutableState<Map<Int, Double>>,
    allSignatureStamps: MutableState<List<SignatureStamp>>,
    appSettings: MutableState<AppSettings>,
    loading: MutableState<Boolean>,
) {
    // All work runs on the caller's scope, so it is cancelled with it. The side maps are written
    // before collections, so when the new list renders, the account names and reconciled sums for
    // its ids are already in place.
    scope.launch {
        loading.value = true
        val list = repo.getAll()
        // The side lookups are limited to the ids of the loaded collections, with "COLLECTION" as
        // the source kind; both returned maps are keyed by collection id.
        val ids = list.map { it.id }
        accountNames.value = vaRepo.getAccountNamesBySourceIds("COLLECTION", ids)
        // An id with no matching statement lines may be absent from the map; the list below reads
        // a missing entry as 0.0.
        cbReconciled.value = bankStatementLineRepo.sumAmountForSources("COLLECTION", ids)
        allSignatureStamps.value = signatureStampRepo.getAll()
        appSettings.value = settingsRepo.getSettings()
        collections.value = list
        loading.value = false
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CollectionsScreen(prefillId: MutableState<Int?>) {
    val s = LocalStrings.current
    // Coroutines launched here are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    val repo = koinInject<CollectionRepository>()
    val vaRepo = koinInject<VirtualAccountRepository>()
    val bankStatementLineRepo = koinInject<BankStatementLineRepository>()
    val signatureStampRepo = koinInject<SignatureStampRepository>()
    val settingsRepo = koinInject<SettingsRepository>()
    val pdfService = koinInject<PdfService>()
    val exportService = koinInject<ExcelExportService>()

    // These holders are remembered across recompositions; refresh and the action helpers receive
    // them by reference and update them in place.
    val collections = remember { mutableStateOf(emptyList<MosqueeCollection>()) }
    val accountNames = remember { mutableStateOf(emptyMap<Int, String>()) }
    val cbReconciled = remember { mutableStateOf(emptyMap<Int, Double>()) }
    val allSignatureStamps = remember { mutableStateOf(emptyList<SignatureStamp>()) }
    val appSettings = remember { mutableStateOf(AppSettings()) }
    // Loading starts true so the empty-list message stays hidden until the first load has
    // finished.
    val loading = remember { mutableStateOf(true) }
    val showExportDialog = remember { mutableStateOf(false) }
    val showResetDialog = remember { mutableStateOf(false) }
    val editCollection = remember { mutableStateOf<MosqueeCollection?>(null) }
    val isFundraiser = remember { mutableStateOf(false) }
    val showForm = remember { mutableStateOf(false) }
    // CollectionForm remembers its field values only once, so changing this key through key()
    // below recreates the form and reseeds the fields from editCollection.
    val formInstanceKey = remember { mutableStateOf(0) }
    val selectedCollection = remember { mutableStateOf<MosqueeCollection?>(null) }
    // A non-null id opens the signature and stamp dialog for that collection's PDF sheet.
    val pendingCollectionSheetId = remember { mutableStateOf<Int?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // Bundles the full refresh call so that save and the first load share the same reload path.
    val reload = {
        refresh(
            scope, repo, vaRepo, bankStatementLineRepo, signatureStampRepo, settingsRepo,
            collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading,
        )
    }

    // Keyed on Unit, this runs once when the screen enters composition.
    LaunchedEffect(Unit) { reload() }
    // Keyed on both the prefill id and the list, so an id set before loading finishes is retried
    // once the list arrives. When it is found, the detail dialog opens and the id is cleared so it
    // does not open again; an id that never matches stays set.
    LaunchedEffect(prefillId.value, collections.value) {
        val id = prefillId.value ?: return@LaunchedEffect
        collections.value.firstOrNull { it.id == id }?.let { selectedCollection.value = it; prefillId.value = null }
    }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(s.collectionsTitle, style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Total collected sums every collection. The to-deposit card counts only coins and
            // bills of undeposited collections: one with 12.5 in coins, 40 in bills and 30 by card
            // adds 52.5, because card payments are not deposited as cash.
            StatCard(s.totalCollected, formatAmount(collections.value.sumOf { it.total }))
            StatCard(
                s.toDepositCashBills,
                formatAmount(collections.value.filter { !it.isDeposited }.sumOf { it.amountCoins + it.amountBills }),
            )
        }
        // CollectionsActionButtons returns a lambda that is invoked here with the FlowRow scope as
        // its receiver.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CollectionsActionButtons(
                showExportDialog, s, showResetDialog, editCollection, isFundraiser, showForm, formInstanceKey,
            ).invoke(this)
        }
        message.value?.let { Text(it) }
        // The empty message appears only after loading has finished with no collections, not
        // during the first fetch.
        if (!loading.value && collections.value.isEmpty()) Text(s.noCollections)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keying items by id keeps each row's composition tied to its collection when a reload
            // reorders or replaces the list.
            items(collections.value, key = { it.id }) { col ->
                Card(Modifier.fillMaxWidth().clickable(onClick = SelectCollectionAction(col, selectedCollection))) {
                    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(col.eventName, style = MaterialTheme.typography.titleMedium)
                            // The account name is appended after a middle dot only when one exists
                            // for this collection's id.
                            Text(formatDate(col.date) + (accountNames.value[col.id]?.let { " · $it" } ?: ""))
                            Text(
                                (if (col.isDeposited) s.depositedLabel else s.toDepositLabel) + " · " +
                                    (if (col.isValidated) s.validatedLabel else s.notValidatedLabel),
                            )
                            // The reconciliation badge appears only for collections with a
                            // positive card amount.
                            if (col.amountCard > 0) {
                                // A collection counts as fully reconciled when the reconciled sum
                                // is at most 0.005 below the card amount, which absorbs
                                // floating-point rounding. With a card amount of 30.0, 29.996
                                // shows the full badge, while 29.99 shows the pending badge with
                                // both amounts.
                                val rec = cbReconciled.value[col.id] ?: 0.0
                                Text(
                                    if (rec >= col.amountCard - 0.005) s.cbFullyReconciledBadge
                                    else s.cbPendingReconciliationBadge.format(formatAmount(rec), formatAmount(col.amountCard)),
                                )
                            }
                        }
                        Text(formatAmount(col.total), style = MaterialTheme.typography.titleMedium)
                        // Write permission gates only the modify and mark-deposited buttons; the
                        // PDF sheet button is offered to everyone.
                        if (canWrite(AppCategory.COLLECTIONS)) {
                            OutlinedButton(onClick = EditCollectionAction(col, editCollection, showForm, formInstanceKey)) {
                                Text(s.modify)
                            }
                            // Marking as deposited is offered only while the collection is not yet
                            // deposited. The action receives every refresh input so the list can
                            // be reloaded after the change.
                            if (!col.isDeposited) {
                                OutlinedButton(
                                    onClick = MarkDepositedAndRefreshAction(
                                        scope, repo, col, vaRepo, bankStatementLineRepo, signatureStampRepo, settingsRepo,
                                        collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading,
                                    ),
                                ) { Text(s.markDeposited) }
                            }
                        }
                        // Setting the pending id opens CollectionSheetDialog further down for this
                        // collection.
                        OutlinedButton(onClick = { pendingCollectionSheetId.value = col.id }) { Text(s.pdfSheet) }
                    }
                }
            }
        }
    }

    // The detail dialog stays open while a collection is selected; both dismissing it and the
    // close button clear the selection.
    selectedCollection.value?.let { col ->
        AlertDialog(
            onDismissRequest = { selectedCollection.value = null },
            title = { Text(col.eventName) },
            text = {
                Column {
                    Text("${s.collectionDate} : ${formatDate(col.date)}")
                    col.location?.let { Text(it) }
                    col.responsible?.let { Text("${s.responsible} : $it") }
                    Text("${s.coins} ${formatAmount(col.amountCoins)} · ${s.bills} ${formatAmount(col.amountBills)} · ${s.cardTpe} ${formatAmount(col.amountCard)}")
                    Text("${s.collectionTotal} : ${formatAmount(col.total)}")
                    // Missing validators are dropped before joining, so a collection with none
                    // shows an empty list after the label.
                    Text("${s.validators} : ${listOfNotNull(col.validator1, col.validator2).joinToString(", ")}")
                    // Deposit status here comes from bankDepositDate, which also gives the date
                    // shown, whereas the list row uses the isDeposited flag.
                    Text("${s.depositStatus} : " + (col.bankDepositDate?.let { "${s.depositedLabel} ${formatDate(it)}" } ?: s.toDepositLabel))
                    col.notes?.let { Text(it) }
                }
            },
            confirmButton = { TextButton(onClick = { selectedCollection.value = null }) { Text(s.close) } },
            dismissButton = {
                if (canWrite(AppCategory.COLLECTIONS)) {
                    TextButton(onClick = {
                        scope.launch {
                            // The delete helper gets the selection holder and the same state as
                            // refresh, so it can close this dialog and reload the list.
                            deleteSelectedCollection(
                                repo, col, selectedCollection, scope, vaRepo, bankStatementLineRepo, signatureStampRepo,
                                settingsRepo, collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading,
                            )
                        }
                    }) { Text(s.delete, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }

    if (showForm.value) {
        // The form is rebuilt whenever formInstanceKey changes, even while showForm stays true.
        key(formInstanceKey.value) {
            CollectionForm(editCollection.value, isFundraiser.value, onDismiss = { showForm.value = false }, onDelete = { col ->
                scope.launch {
                    deleteCollectionAndClose(
                        repo, col, showForm, scope, vaRepo, bankStatementLineRepo, signatureStampRepo,
                        settingsRepo, collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading,
                    )
                }
            }) { col ->
                scope.launch {
                    // An id of 0 marks a collection that has not been stored yet, so it is
                    // inserted; any other id is updated. The form closes and reloads only after
                    // the write returns, because both steps run in the same coroutine.
                    if (col.id == 0) repo.insert(col) else repo.update(col)
                    showForm.value = false
                    editCollection.value = null
                    reload()
                }
            }
        }
    }

    if (showResetDialog.value) {
        // The picked scope is turned into an inclusive start and end before the date-range delete,
        // which also hides this dialog and reloads the list.
        ScopePickerDialog(s.resetTitle, s.resetConfirmButton, s.resetWarning, onConfirm = { rs ->
            val (start, end) = rs.inclusiveRange()
            scope.launch {
                deleteByDateRangeAndClose(
                    repo, start, end, showResetDialog, scope, vaRepo, bankStatementLineRepo, signatureStampRepo,
                    settingsRepo, collections, accountNames, cbReconciled, allSignatureStamps, appSettings, loading,
                )
            }
        }, onDismiss = { showResetDialog.value = false })
    }

    if (showExportDialog.value) {
        // The dialog closes before the export starts, and the message later reports the boolean
        // result of the export.
        ScopePickerDialog(s.exportTitle, s.exportExcel, null, onConfirm = { rs ->
            showExportDialog.value = false
            scope.launch {
                val ok = exportService.exportCategory(ExportType.COLLECTIONS, rs)
                message.value = if (ok) s.exportSuccess else s.exportError
            }
        }, onDismiss = { showExportDialog.value = false })
    }

    // Selections arrive in slot order, with -1 for an empty slot. The success message is set only
    // after the generation helper returns, and that helper also receives the pending-id holder.
    pendingCollectionSheetId.value?.let { id ->
        CollectionSheetDialog(allSignatureStamps.value, onDismiss = { pendingCollectionSheetId.value = null }) { selections ->
            scope.launch {
                generateCollectionSheetAndClear(pdfService, id, selections, pendingCollectionSheetId)
                message.value = s.exportSuccess
            }
        }
    }
}

/** Picks the two validator signatures and the stamp of the collection sheet; -1 is "none". */
@Composable
private fun CollectionSheetDialog(stamps: List<SignatureStamp>, onDismiss: () -> Unit, onGenerate: (List<Int>) -> Unit) {
    val s = LocalStrings.current
    // The order of the slots fixes the order of the generated list: first validator signature,
    // second validator signature, then the stamp.
    val slots = listOf(
        SignatureSlot(s.validator1SignatureLabel, SignatureStampType.SIGNATURE),
        SignatureSlot(s.validator2SignatureLabel, SignatureStampType.SIGNATURE),
        SignatureSlot(s.stampFieldLabel, SignatureStampType.TAMPON),
    )
    // Each slot starts on the first default stamp of its type, or -1 if there is none. Because
    // remember has no key, the choices made while the dialog is open survive a change to the
    // stamps list.
    val choices = remember {
        slots.map { slot -> mutableStateOf(stamps.firstOrNull { it.type == slot.type && it.isDefault }?.id ?: -1) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.selectSignatureStampTitle) },
        text = {
            Column {
                slots.forEachIndexed { i, slot ->
                    val open = remember { mutableStateOf(false) }
                    Text(slot.label)
                    Box {
                        OutlinedButton(onClick = { open.value = true }) {
                            // A choice of -1, or an id no longer in the stamps list, falls back to
                            // the "none" label.
                            Text(stamps.firstOrNull { it.id == choices[i].value }?.label ?: s.noneOption)
                        }
                        DropdownMenu(open.value, onDismissRequest = { open.value = false }) {
                            DropdownMenuItem(text = { Text(s.noneOption) }, onClick = { choices[i].value = -1; open.value = false })
                            // Only stamps whose type matches the slot are offered, so a stamp
                            // cannot fill a signature slot.
                            stamps.filter { it.type == slot.type }.forEach { st ->
                                DropdownMenuItem(text = { Text(st.label) }, onClick = { choices[i].value = st.id; open.value = false })
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { onGenerate(choices.map { it.value }) }) { Text(s.generateConfirmAction) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}

/** New or edited collection; a new fundraiser is a collection of category PROJECT. */
@Composable
private fun CollectionForm(
    edit: MosqueeCollection?,
    isFundraiser: Boolean,
    onDismiss: () -> Unit,
    onDelete: (MosqueeCollection) -> Unit,
    onSave: (MosqueeCollection) -> Unit,
) {
    val s = LocalStrings.current
    // Field values are seeded from the edited collection once, when the form is first composed;
    // the caller's key() is what reseeds them.
    val eventName = remember { mutableStateOf(edit?.eventName ?: "") }
    val location = remember { mutableStateOf(edit?.location ?: "") }
    // The date is edited as formatted text and defaults to the current time for a new collection.
    val date = remember { mutableStateOf(formatDate(edit?.date ?: System.currentTimeMillis())) }
    val responsible = remember { mutableStateOf(edit?.responsible ?: "") }
    val coins = remember { mutableStateOf(edit?.amountCoins?.toString() ?: "") }
    val bills = remember { mutableStateOf(edit?.amountBills?.toString() ?: "") }
    val card = remember { mutableStateOf(edit?.amountCard?.toString() ?: "") }
    val v1 = remember { mutableStateOf(edit?.validator1 ?: "") }
    val v2 = remember { mutableStateOf(edit?.validator2 ?: "") }
    // Optional text fields that are left blank are saved as null rather than as empty strings.
    val notes = remember { mutableStateOf(edit?.notes ?: "") }
    // The date is parsed on every recomposition. A null result marks the date field as an error
    // and, through valid, disables save.
    val dateMs = parseDateInput(date.value)
    // A blank amount field counts as 0.0. Otherwise parseAmountInput decides, and a null result
    // makes the whole form invalid.
    fun amt(f: MutableState<String>) = if (f.value.isBlank()) 0.0 else parseAmountInput(f.value)
    val amounts = listOf(amt(coins), amt(bills), amt(card))
    // Save is enabled only when this holds, which is why the save handler can unwrap the date and
    // the three amounts with !!.
    val valid = eventName.value.isNotBlank() && dateMs != null && amounts.all { it != null }
    // An edit keeps its own id and category through copy, while a new collection takes PROJECT or
    // GENERAL from isFundraiser. The fundraiser notice therefore also appears when editing a
    // PROJECT collection.
    val fundraiser = edit?.category == DonationCategory.PROJECT || (edit == null && isFundraiser)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (edit != null) s.editCollectionTitle
                else if (isFundraiser) s.newFundraiser.removePrefix("+ ") else s.newCollectionTitle,
            )
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (fundraiser) Text(s.fundraiserAlert, color = Color(0xFF2E7D32))
                OutlinedTextField(eventName.value, { eventName.value = it }, label = { Text(s.eventName) })
                OutlinedTextField(location.value, { location.value = it }, label = { Text(s.location) })
                OutlinedTextField(date.value, { date.value = it }, label = { Text(s.collectionDate) }, isError = dateMs == null)
                OutlinedTextField(responsible.value, { responsible.value = it }, label = { Text(s.responsible) })
                Text(s.amountsCollected)
                OutlinedTextField(coins.value, { coins.value = it }, label = { Text(s.coins) })
                OutlinedTextField(bills.value, { bills.value = it }, label = { Text(s.bills) })
                OutlinedTextField(card.value, { card.value = it }, label = { Text(s.cardAmountField) })
                Text(s.cardAmountHint, style = MaterialTheme.typography.bodySmall)
                Text(s.validatorsRequired)
                OutlinedTextField(v1.value, { v1.value = it }, label = { Text(s.validator1) })
                OutlinedTextField(v2.value, { v2.value = it }, label = { Text(s.validator2) })
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text(s.notesOptional) })
            }
        },
        confirmButton = {
            Button(enabled = valid, onClick = {
                val base = edit ?: MosqueeCollection(
                    eventName = "", date = 0,
                    category = if (isFundraiser) DonationCategory.PROJECT else DonationCategory.GENERAL,
                )
                onSave(
                    base.copy(
                        eventName = eventName.value.trim(), location = location.value.ifBlank { null }, date = dateMs!!,
                        responsible = responsible.value.ifBlank { null }, amountCoins = amounts[0]!!,
                        amountBills = amounts[1]!!, amountCard = amounts[2]!!, validator1 = v1.value.ifBlank { null },
                        validator2 = v2.value.ifBlank { null }, notes = notes.value.ifBlank { null },
                    ),
                )
            }) { Text(s.save) }
        },
        dismissButton = {
            Row {
                // Delete is offered only for an existing collection and hands it to the caller's
                // onDelete, which removes it and closes the form.
                if (edit != null) TextButton(onClick = { onDelete(edit) }) { Text(s.delete, color = MaterialTheme.colorScheme.error) }
                TextButton(onClick = onDismiss) { Text(s.cancel) }
            }
        },
    )
}
