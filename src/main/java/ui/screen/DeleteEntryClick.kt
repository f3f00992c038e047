/*
 * Turns a click on an entry's delete control into a no-argument callback that starts the deletion
 * in the given coroutine scope. The repositories and screen states are handed unchanged to
 * DeleteEntryTask, which does the lock check, the deletion and the refresh, so the click itself
 * returns at once.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.ChartOfAccount
import model.FiscalYearClosure
import model.JournalEntry
import repository.AccountingRepository
import repository.FiscalYearRepository

/** Supprime toutes les écritures liées à la pièce (si non verrouillée), puis actualise. */
internal class DeleteEntryClick(
    private val scope: CoroutineScope,
    private val fiscalYearRepo: FiscalYearRepository,
    private val entry: JournalEntry,
    private val accountingRepo: AccountingRepository,
    private val errorMessage: MutableState<String?>,
    private val expandedId: MutableState<Int?>,
    private val entries: MutableState<List<JournalEntry>>,
    private val accounts: MutableState<List<ChartOfAccount>>,
    private val closures: MutableState<List<FiscalYearClosure>>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each click launches a separate coroutine, and the same scope is also passed on so the
        // later refresh can use it.
        scope.launch(
            block = DeleteEntryTask(
                fiscalYearRepo,
                entry,
                accountingRepo,
                errorMessage,
                expandedId,
                scope,
                entries,
                accounts,
                closures,
                loading,
            )
        )
    }
}
