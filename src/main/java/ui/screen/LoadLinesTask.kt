package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.JournalEntry
import model.JournalLine
import repository.AccountingRepository

/**
 * Charge les écritures d'une pièce à l'expansion et les met en cache.
 */
internal class LoadLinesTask(
    private val entry: JournalEntry,
    private val accountingRepo: AccountingRepository,
    private val linesCache: MutableState<Map<Int, List<JournalLine>>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A new map is assigned so the state change is observed; an existing list for this id is
        // replaced by freshly read lines.
        linesCache.value = linesCache.value + (entry.id to accountingRepo.getLines(entry.id))
    }
}
