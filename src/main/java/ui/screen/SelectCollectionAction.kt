/*
 * Handles a click that stores one collection as the selected collection, replacing any earlier
 * selection.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import model.MosqueeCollection

internal class SelectCollectionAction(
    private val col: MosqueeCollection,
    private val selectedCollection: MutableState<MosqueeCollection?>,
) : () -> Unit {
    override fun invoke() {
        selectedCollection.value = col
    }
}
