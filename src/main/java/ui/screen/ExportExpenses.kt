/*
 * Exports expenses for the chosen scope and stores a localized success or error message, based on
 * the service's boolean result.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import model.ExportType
import model.ResetScope
import service.ExcelExportService

suspend fun exportExpenses(
    exportService: ExcelExportService,
    exportScope: ResetScope,
    strings: AppStrings,
    exportMessage: MutableState<String?>
) {
    val ok = exportService.exportCategory(ExportType.EXPENSES, exportScope)
    exportMessage.value = if (ok) strings.exportSuccess else strings.exportError
}
