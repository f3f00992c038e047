package ui.screen

import androidx.compose.runtime.MutableState
import service.ExcelImportService

suspend fun loadImportPreview(
    state: MutableState<ImportState>,
    service: ExcelImportService,
    newState: ImportState
) {
    state.value = state.value.copy(loading = true)
    try {
        // A null filePath throws here and ends up in error.
        val preview = service.readPreview(
            state.value.filePath!!,
            newState.selectedSheet!!,
            newState.headerRowIndex
        )
        // Columns come from the first row's keys, so an empty preview yields no columns and no
        // warning.
        val inferredHeaders = preview.firstOrNull()?.keys?.toList() ?: emptyList()
        // Headers made up mostly of numbers or dates hint that the chosen header row is a data row
        val looksLikeDataHeader = inferredHeaders.isNotEmpty() && inferredHeaders.count {
            // With 5 headers, 4 numeric-looking ones raise the flag, since 4 >= 4.0.
            it.trim().matches(Regex("^[0-9.,% /:;-]+$"))
        } >= inferredHeaders.size * 0.8
        state.value = state.value.copy(
            previewRows = preview,
            headers = inferredHeaders,
            loading = false,
            headersLookSuspicious = looksLikeDataHeader
        )
    } catch (e: Throwable) {
        state.value = state.value.copy(
            error = e.message,
            loading = false
        )
    }
}
