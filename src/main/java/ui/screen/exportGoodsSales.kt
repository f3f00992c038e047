/*
 * Exports goods sales for one scope and reports the outcome as a localized message in a Compose
 * state string.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import model.ExportType
import model.ResetScope
import service.ExcelExportService

internal suspend fun exportGoodsSales(
    exportService: ExcelExportService,
    exportScope: ResetScope,
    strings: AppStrings,
    exportMessage: MutableState<String>
) {
    val ok = exportService.exportCategory(ExportType.GOODS, exportScope)
    // A false result shows the error text; this function catches no exception from the export.
    exportMessage.value = if (ok) strings.exportSuccess else strings.exportError
}
