/*
 * Runs the final step of a spreadsheet import. It reads every row of the chosen sheet, validates
 * them against the current column mapping and import type, then fills per-type defaults into rows
 * whose field is blank, but only when no column is mapped to that field. Inputs come from the
 * shared MutableState, while newState only supplies the template-saving choice. The template
 * insert comes before the single final state write, so a failing insert leaves validatedRows
 * unchanged and reports an error instead.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import model.ImportTemplate
import model.ImportType
import repository.ImportTemplateRepository
import service.ExcelImportService

/**
 * Lit et valide toutes les lignes de la feuille sélectionnée, puis applique les valeurs par défaut
 * (label, catégorie, dépôt bancaire, direction) aux colonnes non mappées.
 * Enregistre le modèle de mapping si demandé et met à jour l'état avec les lignes finales.
 * En cas d'erreur, le message est placé dans l'état.
 */
internal suspend fun runImport(
    state: MutableState<ImportState>,
    service: ExcelImportService,
    newState: ImportState,
    templateRepo: ImportTemplateRepository,
    strings: AppStrings
) {
    // Every exit resets loading, whether through the final copy or the catch.
    state.value = state.value.copy(loading = true)
    try {
        // File path, sheet and header row index all come from the current state, so they must be
        // set before this runs.
        val allRows = service.readAllRows(
            state.value.filePath!!,
            state.value.selectedSheet!!,
            state.value.headerRowIndex
        )
        val validated = service.validateRows(allRows, state.value.mapping, state.value.importType!!)
        var finalRows = validated

        // mapping.values holds target field names, so a label default applies only when no column
        // targets "label". For example, mapping {"A" to "amount"} gives every row with a blank
        // label the custom label, or the localized fallback if that is blank.
        if (state.value.importType == ImportType.EXPENSES && !state.value.mapping.values.contains("label")) {
            val fallbackLabel = state.value.customLabel.ifBlank { strings.expensesByImport }
            finalRows = finalRows.map { row ->
                if (row.mappedValues["label"].isNullOrBlank()) {
                    // also changes the existing row object by assigning it a new map, so rows in
                    // validated change as well.
                    row.also { it.mappedValues = it.mappedValues + ("label" to fallbackLabel) }
                } else row
            }
        }

        // Only EXPENSES and DONATIONS get a category default; every other type skips the next
        // block.
        val fallbackCategory = when (state.value.importType) {
            ImportType.EXPENSES -> "OTHER"
            ImportType.DONATIONS -> "GENERAL"
            else -> null
        }
        if (fallbackCategory != null && !state.value.mapping.values.contains("category")) {
            // A non-blank custom category overrides the per-type fallback.
            val effectiveCat = state.value.customCategory.ifBlank { fallbackCategory }
            finalRows = finalRows.map { row ->
                if (row.mappedValues["category"].isNullOrBlank()) {
                    row.also { it.mappedValues = it.mappedValues + ("category" to effectiveCat) }
                } else row
            }
        }

        if (state.value.importType == ImportType.DONATIONS && !state.value.mapping.values.contains("bankDeposited")) {
            // Only true yields "1"; any other value yields "0".
            val dep = if (state.value.defaultBankDeposited == true) "1" else "0"
            finalRows = finalRows.map { row ->
                if (row.mappedValues["bankDeposited"].isNullOrBlank()) {
                    row.also { it.mappedValues = it.mappedValues + ("bankDeposited" to dep) }
                } else row
            }
        }

        // Each type reads its own default flag, but the fill rule is the same as for donations.
        if (state.value.importType == ImportType.COLLECTIONS && !state.value.mapping.values.contains("bankDeposited")) {
            val dep = if (state.value.defaultBankDepositedCollections == true) "1" else "0"
            finalRows = finalRows.map { row ->
                if (row.mappedValues["bankDeposited"].isNullOrBlank()) {
                    row.also { it.mappedValues = it.mappedValues + ("bankDeposited" to dep) }
                } else row
            }
        }

        if (state.value.importType == ImportType.COTISATIONS && !state.value.mapping.values.contains("bankDeposited")) {
            val dep = if (state.value.defaultBankDepositedCotisations == true) "1" else "0"
            finalRows = finalRows.map { row ->
                if (row.mappedValues["bankDeposited"].isNullOrBlank()) {
                    row.also { it.mappedValues = it.mappedValues + ("bankDeposited" to dep) }
                } else row
            }
        }

        if (state.value.importType == ImportType.SERVICES && !state.value.mapping.values.contains("bankDeposited")) {
            val dep = if (state.value.defaultBankDepositedServices == true) "1" else "0"
            finalRows = finalRows.map { row ->
                if (row.mappedValues["bankDeposited"].isNullOrBlank()) {
                    row.also { it.mappedValues = it.mappedValues + ("bankDeposited" to dep) }
                } else row
            }
        }

        if (state.value.importType == ImportType.LOANS && !state.value.mapping.values.contains("direction")) {
            // Only true yields OUTGOING; anything else yields INCOMING.
            val dir = if (state.value.defaultLoanDirectionOutgoing == true) "OUTGOING" else "INCOMING"
            finalRows = finalRows.map { row ->
                if (row.mappedValues["direction"].isNullOrBlank()) {
                    row.also { it.mappedValues = it.mappedValues + ("direction" to dir) }
                } else row
            }
        }

        // Both the save flag and the name come from newState; a blank name skips saving even when
        // the flag is set.
        if (newState.saveTemplate && newState.templateName.isNotBlank()) {
            val template = ImportTemplate(
                name = newState.templateName,
                importType = state.value.importType!!,
                mappings = state.value.mapping
            )
            templateRepo.insert(template)
        }

        // Rows and the loading flag are written together in one update, after all default fills
        // and the optional template save.
        state.value = state.value.copy(validatedRows = finalRows, loading = false)
    } catch (e: Throwable) {
        // Also catches the NullPointerException from the !! reads when file, sheet or type is
        // unset; validatedRows stay unchanged, and error is null if the exception has no message.
        state.value = state.value.copy(loading = false, error = e.message)
    }
}
