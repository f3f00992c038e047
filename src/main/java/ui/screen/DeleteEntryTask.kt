/*
 * Runs as the body of the delete coroutine. It refuses when the entry's date lies in a locked
 * fiscal year. Otherwise it deletes every entry sharing the piece reference, clears the expansion
 * if it pointed at this entry, and reloads the screen's lists through refresh.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.ChartOfAccount
import model.FiscalYearClosure
import model.JournalEntry
import repository.AccountingRepository
import repository.FiscalYearRepository

/** Refuse la suppression si l'exercice de la pièce est verrouillé ; sinon supprime et actualise. */
internal class DeleteEntryTask(
    private val fiscalYearRepo: FiscalYearRepository,
    private val entry: JournalEntry,
    private val accountingRepo: AccountingRepository,
    private val errorMessage: MutableState<String?>,
    private val expandedId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val entries: MutableState<List<JournalEntry>>,
    private val accounts: MutableState<List<ChartOfAccount>>,
    private val closures: MutableState<List<FiscalYearClosure>>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // A locked date stops here, so nothing is deleted and only the error message changes.
        if (fiscalYearRepo.isDateLocked(entry.date)) {
            errorMessage.value = "Exercice clôturé et verrouillé : cette opération n'est plus modifiable."
            return
        }
        // Deletion goes by piece reference rather than id, so all entries of the same piece are
        // removed together.
        accountingRepo.deleteEntriesByPieceRef(entry.pieceRef)
        // The check leaves another entry that is open in place and only drops an expansion that
        // points at this entry's id.
        if (expandedId.value == entry.id) expandedId.value = null
        // The lists are reloaded only after the deletion call has returned.
        refresh(scope, accountingRepo, fiscalYearRepo, entries, accounts, closures, loading)
    }
}
