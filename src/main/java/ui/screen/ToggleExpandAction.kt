/*
 * Builds the header click callback. isExpanded is fixed when the callback is made, so each click
 * either collapses the entry or expands it and starts loading its lines into the shared cache.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.JournalEntry
import model.JournalLine
import repository.AccountingRepository

/** Déplie/replie une pièce et charge ses écritures à chaque expansion. */
internal class ToggleExpandAction(
    private val isExpanded: Boolean,
    private val entry: JournalEntry,
    private val scope: CoroutineScope,
    private val expandedId: MutableState<Int?>,
    private val accountingRepo: AccountingRepository,
    private val linesCache: MutableState<Map<Int, List<JournalLine>>>,
) : () -> Unit {
    override fun invoke() {
        if (isExpanded) {
            expandedId.value = null
        } else {
            expandedId.value = entry.id
            // The lines are fetched again on every expansion, which replaces any cached list for
            // this id.
            scope.launch(block = LoadLinesTask(entry, accountingRepo, linesCache))
        }
    }
}
