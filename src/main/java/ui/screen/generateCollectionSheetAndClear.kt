package ui.screen

import androidx.compose.runtime.MutableState
import service.PdfService

/** Generates the collection sheet PDF and clears the pending request. */
internal suspend fun generateCollectionSheetAndClear(
    pdfService: PdfService,
    collectionId: Int,
    selections: List<Int>,
    pendingCollectionSheetId: MutableState<Int?>
) {
    // Selections needs at least three entries. With fewer, this throws and the pending request
    // stays set.
    pdfService.generateCollectionSheet(collectionId, selections[0], selections[1], selections[2])
    pendingCollectionSheetId.value = null
}
