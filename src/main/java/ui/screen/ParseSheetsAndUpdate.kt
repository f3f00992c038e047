/*
 * Loads the sheets of newState's file into the shared import state, or stores a localized read
 * error, and clears loading either way.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import service.ExcelImportService

internal suspend fun parseSheetsAndUpdate(
    stateDelegate: MutableState<ImportState>,
    service: ExcelImportService,
    newState: ImportState,
    strings: AppStrings
) {
    stateDelegate.value = stateDelegate.value.copy(loading = true, error = null)
    runCatching {
        // A null filePath throws here and ends up in the same error message.
        val sheets = service.parseSheets(newState.filePath!!)
        stateDelegate.value = stateDelegate.value.copy(sheets = sheets, loading = false)
    }.onFailure { e ->
        stateDelegate.value = stateDelegate.value.copy(loading = false, error = "${strings.fileReadError} : ${e.message}")
    }
}
