/*
 * Exports the services category for the chosen scope and writes the localized outcome text into
 * Compose state, so any UI reading that state shows the result.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import model.ExportType
import model.ResetScope
import service.ExcelExportService

internal suspend fun exportServicesMessage(
    exportService: ExcelExportService,
    exportScope: ResetScope,
    strings: AppStrings,
    exportMessage: MutableState<String>
) {
    val success = exportService.exportCategory(ExportType.SERVICES, exportScope)
    // A false result from exportCategory selects exportError; either text replaces whatever
    // message the state held before.
    setExportMessage(exportMessage, if (success) strings.exportSuccess else strings.exportError)
}

private fun setExportMessage(state: MutableState<String>, value: String) { state.value = value }
