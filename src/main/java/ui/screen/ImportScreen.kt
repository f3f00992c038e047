/*
 * Runs a multi-step import wizard whose whole progress lives in one ImportState value. Picking a
 * file resets that state to step 2. Choosing a sheet or header row reloads the preview, and
 * choosing a data type seeds a suggested column mapping and jumps to step 4. Validation then fills
 * the row statuses, and the import records a count and its failures. Each section is drawn while
 * the step is at least its number, and its continue button only while the step equals it, so
 * earlier sections stay on screen. All composables share the state through MutableState and
 * replace it with copies. Earlier batches, bank statements excepted, are listed below and can be
 * undone through a confirmation dialog.
 */
package ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import i18n.AppStrings
import i18n.LocalStrings
import kotlinx.coroutines.launch
import model.ImportBatch
import model.ImportRowStatus
import model.ImportTemplate
import model.ImportType
import org.koin.compose.koinInject
import repository.ImportBatchRepository
import repository.ImportTemplateRepository
import service.ExcelImportService
import ui.component.AmanahOutlinedButton
import ui.component.formatDate

/** The internal fields a column can be mapped to (those the import service reads). */
private val IMPORT_FIELDS = listOf(
    "date", "amount", "donorName", "firstName", "lastName", "label", "category", "paymentMethod", "notes",
    "period", "email", "phone", "address", "postalCode", "city", "company", "donorType", "wantsFiscalReceipt",
    "bankDeposited", "receivedBy", "isForeignOrigin", "projectLabel", "supplier", "eventName", "location",
    "responsible", "validator1", "validator2", "amountCoins", "amountBills", "amountCard", "clientFirstName",
    "quantity", "unitPrice", "totalPrice", "direction", "virtualAccountName",
)

/**
 * Gives the localised label for a field key, and "_ignore" gets the ignore label. A key with no
 * case of its own, such as projectLabel or isForeignOrigin, falls through to else and is shown as
 * the raw key.
 */
private fun fieldLabel(s: AppStrings, field: String): String = when (field) {
    "_ignore" -> s.ignoreField
    "date" -> s.fieldDate; "amount" -> s.fieldAmount; "donorName" -> s.fieldDonorName
    "firstName" -> s.fieldFirstName; "lastName" -> s.fieldLastName; "label" -> s.fieldLabel
    "category" -> s.fieldCategory; "paymentMethod" -> s.fieldPaymentMethod; "notes" -> s.fieldNotes
    "period" -> s.fieldPeriod; "email" -> s.fieldEmail; "phone" -> s.fieldPhone; "address" -> s.fieldAddress
    "postalCode" -> s.fieldPostalCode; "city" -> s.fieldCity; "company" -> s.fieldCompany
    "donorType" -> s.fieldDonorType; "wantsFiscalReceipt" -> s.fieldWantsFiscalReceipt
    "bankDeposited" -> s.fieldBankDeposited; "receivedBy" -> s.fieldReceivedBy; "supplier" -> s.fieldSupplier
    "eventName" -> s.fieldEventName; "location" -> s.fieldShortLocation; "responsible" -> s.fieldShortResponsible
    "validator1" -> s.fieldShortValidator1; "validator2" -> s.fieldShortValidator2
    "amountCoins" -> s.fieldShortCoins; "amountBills" -> s.fieldShortBills; "amountCard" -> s.fieldShortCard
    "clientFirstName" -> s.fieldClientFirstName; "quantity" -> s.fieldQuantity; "unitPrice" -> s.fieldUnitPrice
    "totalPrice" -> s.fieldTotalPrice; "direction" -> s.fieldLoanDirection; "virtualAccountName" -> s.fieldVirtualAccount
    else -> field
}

/** A small drop-down: the button shows [current], the menu lists [options] by [label]. */
@Composable
private fun <T> Picker(current: String, options: List<T>, label: (T) -> String, onPick: (T) -> Unit) {
    // Whether the menu is open. The button opens it, and a pick or a dismissal closes it.
    val expanded = remember { mutableStateOf(false) }
    Box {
        AmanahOutlinedButton(onClick = { expanded.value = true }, label = current)
        DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
            // The menu is closed before onPick runs, so a pick that changes state never leaves the
            // menu hanging open.
            options.forEach { o -> DropdownMenuItem(text = { Text(label(o)) }, onClick = { expanded.value = false; onPick(o) }) }
        }
    }
}

/**
 * The Excel/CSV import wizard: file, sheet and preview, type, mapping (with templates), validation,
 * import; below it, the earlier import batches, each of which can be undone.
 */
@Composable
fun ImportScreen() {
    val strings = LocalStrings.current
    val service: ExcelImportService = koinInject()
    val templateRepo: ImportTemplateRepository = koinInject()
    val batchRepo: ImportBatchRepository = koinInject()
    val scope = rememberCoroutineScope()
    // The wizard's single state holder; every step assigns a modified copy, so one assignment
    // redraws all the sections.
    val state = remember { mutableStateOf(ImportState()) }
    // Templates for the currently chosen type; empty while no type is chosen.
    val templates = remember { mutableStateOf<List<ImportTemplate>>(emptyList()) }
    val batches = remember { mutableStateOf<List<ImportBatch>>(emptyList()) }
    // Non-null while the undo dialog is open for that batch.
    val batchToUndo = remember { mutableStateOf<ImportBatch?>(null) }
    // Runs once on entry. Bank statement batches are filtered out here, and the same filter is
    // applied again after each import.
    LaunchedEffect(Unit) { batches.value = batchRepo.getAll().filter { it.importType != "BANK_STATEMENT" } }
    // Keyed on the import type, so the template list is reread whenever the type changes.
    LaunchedEffect(state.value.importType) {
        templates.value = state.value.importType?.let { templateRepo.getByType(it) } ?: emptyList()
    }
    // A snapshot for this composition. Handlers that copy st build on the state as it was when
    // drawn, while those that copy state.value build on the latest value.
    val st = state.value

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(strings.importTitle, style = MaterialTheme.typography.headlineSmall)
        st.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (st.loading) Text(strings.loading)

        // Step 1: the file
        Text(strings.step1Title, style = MaterialTheme.typography.titleMedium)
        Text(strings.acceptedFormats, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AmanahOutlinedButton(onClick = {
                scope.launch {
                    // A cancelled picker yields null and leaves the current state untouched.
                    val path = service.pickFile() ?: return@launch
                    // A fresh ImportState ensures nothing from an earlier file, such as its
                    // sheets, mapping or validated rows, carries over.
                    val newState = ImportState(step = 2, filePath = path)
                    state.value = newState
                    // Runs after the new state has been published, so the step 2 section is
                    // already visible while the file is read.
                    parseSheetsAndUpdate(state, service, newState, strings)
                }
            }, label = strings.chooseFile)
            st.filePath?.let { Text("${strings.fileField} : $it") }
        }

        // Step 2: the sheet, its header row and a preview
        if (st.step >= 2) {
            HorizontalDivider()
            Text(strings.step2Title, style = MaterialTheme.typography.titleMedium)
            // Publishes the changed state at once, then loads the preview for it in the
            // background. Both the sheet radio buttons and the header-row field go through here.
            val loadPreview: (ImportState) -> Unit = { newState ->
                state.value = newState
                scope.launch { loadImportPreview(state, service, newState) }
            }
            st.sheets.forEach { sheet ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = st.selectedSheet == sheet.name, onClick = { loadPreview(st.copy(selectedSheet = sheet.name)) })
                    Text("${sheet.name} (${sheet.rowCount} ${strings.rowsLabel})")
                }
            }
            // Shown 1-based but stored 0-based, so typing 3 stores headerRowIndex 2. Text that is
            // not a number, or is below 1, is dropped, and nothing changes until a sheet is
            // selected. Because the field shows st, rejected input simply does not appear.
            OutlinedTextField(
                (st.headerRowIndex + 1).toString(),
                { v -> v.toIntOrNull()?.takeIf { it >= 1 }?.let { if (st.selectedSheet != null) loadPreview(st.copy(headerRowIndex = it - 1)) } },
                label = { Text(strings.headerRowLabel) }, singleLine = true, modifier = Modifier.width(180.dp),
            )
            if (st.headersLookSuspicious) Text(strings.headersNotRecognizedWarning, color = MaterialTheme.colorScheme.error)
            if (st.previewRows.isNotEmpty()) {
                Text(strings.previewLines)
                Column(Modifier.horizontalScroll(rememberScrollState())) {
                    // The header row and the preview rows share fixed 140 dp cells inside a
                    // horizontal scroll, so the columns stay aligned on wide sheets.
                    Row { st.headers.forEach { Text(it, Modifier.width(140.dp), style = MaterialTheme.typography.labelMedium) } }
                    // Each preview row is read by header name, and a header missing from a row
                    // shows as an empty cell.
                    st.previewRows.forEach { row -> Row { st.headers.forEach { h -> Text(row[h] ?: "", Modifier.width(140.dp)) } } }
                }
                if (st.step == 2) Button(onClick = { state.value = st.copy(step = 3) }) { Text(strings.continueWith) }
            }
        }

        // Step 3: the type of data, which gives the suggested mapping
        if (st.step >= 3) {
            HorizontalDivider()
            Text(strings.step3Title, style = MaterialTheme.typography.titleMedium)
            ImportType.entries.forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Replaces the mapping with the service's suggestion for the current headers,
                    // clears earlier validation and moves to step 4. Switching type after
                    // validating therefore hides steps 5 and 6 again.
                    RadioButton(selected = st.importType == t, onClick = {
                        state.value = state.value.copy(importType = t, mapping = service.suggestMapping(st.headers, t), step = 4, validatedRows = emptyList())
                    })
                    Text("${t.label} — ${t.description}")
                }
            }
        }

        // Step 4: the mapping, the defaults of unmapped fields, templates
        if (st.step >= 4 && st.importType != null) {
            HorizontalDivider()
            // Edits the mapping, the defaults and the template flags directly in state.
            ImportMappingStep(state, templates, templateRepo)
            Button(onClick = {
                scope.launch {
                    // runImport gets the latest state. The wizard advances to step 5 only if no
                    // error was left, so a failed run stays at step 4 with the message shown at
                    // the top.
                    runImport(state, service, state.value, templateRepo, strings)
                    if (state.value.error == null) state.value = state.value.copy(step = 5)
                    // The templates are reread after the run, so the picker matches the repository
                    // as it now stands.
                    templates.value = templateRepo.getByType(state.value.importType!!)
                }
            }) { Text(strings.validate) }
        }

        // Step 5: validation result
        if (st.step >= 5) {
            HorizontalDivider()
            Text(strings.step5Title, style = MaterialTheme.typography.titleMedium)
            // groupBy leaves out statuses that have no rows, hence the orEmpty calls. With 10
            // valid rows and 2 error rows the line reads 10 · 2 · 0 · 0.
            val byStatus = st.validatedRows.groupBy { it.status }
            Text(
                "${byStatus[ImportRowStatus.VALID].orEmpty().size} ${strings.validCount} · " +
                    "${byStatus[ImportRowStatus.ERROR].orEmpty().size} ${strings.errorsCount} · " +
                    "${byStatus[ImportRowStatus.DUPLICATE].orEmpty().size} ${strings.duplicatesCount} · " +
                    "${byStatus[ImportRowStatus.IGNORED].orEmpty().size} ${strings.ignoredCount}"
            )
            // Lists each error row by its rowIndex, with its messages joined by "; ".
            byStatus[ImportRowStatus.ERROR].orEmpty().forEach { row ->
                Text("${strings.linePrefix} ${row.rowIndex} : ${row.errors.joinToString("; ")}", color = MaterialTheme.colorScheme.error)
            }
            if (st.step == 5) Button(onClick = { state.value = st.copy(step = 6) }) { Text(strings.continueWith) }
        }

        // Step 6: confirmation, import and its result
        if (st.step >= 6) {
            HorizontalDivider()
            Text(strings.step6Title, style = MaterialTheme.typography.titleMedium)
            // A row counts unless its status is ERROR or its ignored flag is set. With 12 rows, 2
            // errors and 1 ignored, 9 are imported and 3 are reported as ignored or in error.
            val toImport = st.validatedRows.count { it.status != ImportRowStatus.ERROR && !it.ignored }
            Text(strings.importSummary)
            Text("${strings.typeField} : ${st.importType?.label} · ${strings.fileField} : ${st.filePath} · ${strings.sheetField} : ${st.selectedSheet}")
            Text("$toImport ${strings.linesToImport} · ${st.validatedRows.size - toImport} ${strings.linesIgnoredOrError}")
            if (st.step == 6) {
                Button(onClick = {
                    scope.launch {
                        // Only the file's name, without its directory, is passed to the import.
                        val fileName = java.io.File(st.filePath!!).name
                        val result = service.importRows(st.validatedRows, st.importType!!, fileName)
                        // Step 7 is set even when some rows failed; their messages are kept in
                        // importFailures.
                        state.value = state.value.copy(step = 7, importedCount = result.count, importFailures = result.failedRows)
                        // Rereads the batches with the same filter, so the list includes the
                        // import just made.
                        batches.value = batchRepo.getAll().filter { it.importType != "BANK_STATEMENT" }
                    }
                }) { Text(strings.importRecords) }
            }
        }
        if (st.step >= 7) {
            Text("${st.importedCount} ${strings.recordsImportedSuccess}", color = MaterialTheme.colorScheme.primary)
            if (st.importFailures.isNotEmpty()) {
                Text("${st.importFailures.size} ${strings.importFailuresTitle}", color = MaterialTheme.colorScheme.error)
                st.importFailures.forEach { Text(it) }
            }
            // Drops the file, the mapping and the results by replacing the state with a fresh
            // ImportState.
            Button(onClick = { state.value = ImportState() }) { Text(strings.newImport) }
        }

        // Earlier imports, each of which can be undone
        if (batches.value.isNotEmpty()) {
            HorizontalDivider()
            batches.value.forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${formatDate(b.importDate)} · ${b.importType} · ${b.fileName} · ${b.rowCount} ${strings.rowsLabel}", Modifier.weight(1f))
                    // Only records the batch; the removal happens in the dialog after
                    // confirmation.
                    TextButton(onClick = { batchToUndo.value = b }) { Text(strings.cancelImportAction) }
                }
            }
        }
    }

    // Drawn outside the scrolling column. onDone clears the choice whether the user confirms or
    // dismisses.
    batchToUndo.value?.let { b ->
        ImportBatchUndoDialog(b, batches, onDone = { batchToUndo.value = null })
    }
}

/** Step 4: one internal field per column, the defaults read by runImport, and the templates. */
@Composable
private fun ImportMappingStep(
    state: MutableState<ImportState>,
    templates: MutableState<List<ImportTemplate>>,
    templateRepo: ImportTemplateRepository,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    val st = state.value
    // The caller shows this step only when importType is non-null, and this assertion relies on
    // that.
    val type = st.importType!!
    Text(strings.step4Title, style = MaterialTheme.typography.titleMedium)
    if (templates.value.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(strings.loadTemplate)
            // Headers the template does not list map to "_ignore".
            Picker(strings.selectTemplate, templates.value, { it.name }) { t ->
                // Only the columns of this file take the template's fields.
                state.value = state.value.copy(mapping = st.headers.associateWith { h -> t.mappings[h] ?: "_ignore" })
            }
            // The same list backs a second picker used for deletion; afterwards the list is reread
            // for the current type.
            Picker(strings.delete, templates.value, { it.name }) { t ->
                scope.launch { templateRepo.delete(t.id); templates.value = templateRepo.getByType(type) }
            }
        }
    }
    Row { Text(strings.excelColumn, Modifier.width(220.dp)); Text(strings.internalField) }
    st.headers.forEach { h ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(h, Modifier.width(220.dp))
            // A header with no entry shows as ignored. A pick adds or replaces the entry for this
            // header only.
            Picker(fieldLabel(strings, st.mapping[h] ?: "_ignore"), listOf("_ignore") + IMPORT_FIELDS, { fieldLabel(strings, it) }) { f ->
                state.value = state.value.copy(mapping = state.value.mapping + (h to f))
            }
        }
    }
    // Fields that some column feeds. The defaults below are offered only for fields that no column
    // supplies.
    val mapped = st.mapping.values.toSet()
    if (type == ImportType.EXPENSES && "label" !in mapped) {
        Text(strings.noLabelColumnMessage, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(st.customLabel, { state.value = state.value.copy(customLabel = it) }, label = { Text(strings.customLabelField) }, singleLine = true)
        // A blank custom label falls back to the expensesByImport text, and the preview line shows
        // which label will be used.
        Text("${strings.defaultLabelWillBe} : ${st.customLabel.ifBlank { strings.expensesByImport }}", style = MaterialTheme.typography.bodySmall)
    }
    if ((type == ImportType.EXPENSES || type == ImportType.DONATIONS) && "category" !in mapped) {
        Text(strings.noCategoryColumnMessage, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            st.customCategory, { state.value = state.value.copy(customCategory = it) }, singleLine = true,
            label = { Text("${strings.defaultCategoryPrefix} : ${if (type == ImportType.EXPENSES) "OTHER" else "GENERAL"}") },
        )
    }
    if ("bankDeposited" !in mapped) {
        // Only these four types ask about bank deposit; for any other type question is null and
        // nothing is drawn.
        val question = when (type) {
            ImportType.DONATIONS -> strings.bankDepositedQuestion
            ImportType.COLLECTIONS -> strings.collectionDepositedQuestion
            ImportType.COTISATIONS -> strings.cotisationDepositedQuestion
            ImportType.SERVICES -> strings.servicesDepositedQuestion
            else -> null
        }
        if (question != null) {
            // Each type keeps its own default flag, and the comparison with true leaves the box
            // unchecked for any other value.
            val current = when (type) {
                ImportType.DONATIONS -> st.defaultBankDeposited
                ImportType.COLLECTIONS -> st.defaultBankDepositedCollections
                ImportType.COTISATIONS -> st.defaultBankDepositedCotisations
                else -> st.defaultBankDepositedServices
            } == true
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Writes back to the same per-type field that was read above.
                Checkbox(current, { v ->
                    state.value = when (type) {
                        ImportType.DONATIONS -> state.value.copy(defaultBankDeposited = v)
                        ImportType.COLLECTIONS -> state.value.copy(defaultBankDepositedCollections = v)
                        ImportType.COTISATIONS -> state.value.copy(defaultBankDepositedCotisations = v)
                        else -> state.value.copy(defaultBankDepositedServices = v)
                    }
                })
                Text(question)
            }
        }
    }
    if (type == ImportType.LOANS && "direction" !in mapped) {
        Text(strings.loansDirectionQuestion)
        listOf(false to strings.loanDirectionIncomingLabel, true to strings.loanDirectionOutgoingLabel).forEach { (out, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Incoming is selected whenever defaultLoanDirectionOutgoing is anything but true,
                // so incoming shows as chosen before the user picks.
                RadioButton(selected = (st.defaultLoanDirectionOutgoing == true) == out, onClick = { state.value = state.value.copy(defaultLoanDirectionOutgoing = out) })
                Text(label)
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(st.saveTemplate, { state.value = state.value.copy(saveTemplate = it) })
        Text(strings.saveTemplateCheckbox)
    }
    // The name field appears only while saving is ticked.
    if (st.saveTemplate) {
        OutlinedTextField(st.templateName, { state.value = state.value.copy(templateName = it) }, label = { Text(strings.templateNameField) }, singleLine = true)
    }
}

/** Confirms, then removes the rows of an import batch and the batch itself. */
@Composable
private fun ImportBatchUndoDialog(batch: ImportBatch, batches: MutableState<List<ImportBatch>>, onDone: () -> Unit) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // The cancel action built for this batch list, called with the batch on confirm.
    val cancelImport = rememberCancelImport(batches)
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(strings.cancelImportTitle) },
        text = { Text("${batch.fileName} · ${batch.importType} · ${batch.rowCount} ${strings.rowsLabel}") },
        confirmButton = {
            Button(onClick = {
                scope.launch {
                    // onDone follows cancelImport in the same coroutine, so the dialog closes only
                    // after that call returns.
                    cancelImport(batch)
                    onDone()
                }
            }) { Text(strings.cancelImportAction) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text(strings.cancel) } },
    )
}
