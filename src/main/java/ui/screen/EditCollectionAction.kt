/*
 * Handles a click that opens the collection form to edit one given collection. It writes the same
 * shared states that the create buttons write.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import model.MosqueeCollection

internal class EditCollectionAction(
    private val col: MosqueeCollection,
    private val editCollection: MutableState<MosqueeCollection?>,
    private val showForm: MutableState<Boolean>,
    private val formInstanceKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        editCollection.value = col
        showForm.value = true
        // The key is bumped even if the form is already open, so a form keyed on it rebuilds for
        // the newly chosen collection.
        formInstanceKey.value++
    }
}
