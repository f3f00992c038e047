/*
 * Exports the REVENUS_DIVERS category for the chosen scope and shows the outcome as a localized
 * message.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import model.ExportType
import model.ResetScope
import service.ExcelExportService

suspend fun exportRevenus(
    exportService: ExcelExportService,
    exportScope: ResetScope,
    strings: AppStrings,
    exportMessage: MutableState<String>
) {
    val ok = exportService.exportCategory(ExportType.REVENUS_DIVERS, exportScope)
    // A false result from the export selects the error text.
    exportMessage.value = if (ok) strings.exportSuccess else strings.exportError
}
