/*
 * Builds a click handler that launches a coroutine on scope, marks cotisation c as deposited at
 * the current time, then calls refresh with the same repositories and screen states. Nothing runs
 * until the returned lambda is invoked, and each invocation launches a new coroutine.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import model.Cotisant
import model.Cotisation
import repository.CotisantRepository
import repository.CotisationRepository
import repository.VirtualAccountRepository

internal fun MarkDepositedAction(
    accountNames: MutableState<Map<Int, String>>,
    cotisants: MutableState<List<Cotisant>>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    repo: CotisationRepository,
    cotisantRepo: CotisantRepository,
    vaRepo: VirtualAccountRepository,
    cotisations: MutableState<List<Cotisation>>,
    c: Cotisation
): () -> Unit = {
    scope.launch {
        // The timestamp is in epoch milliseconds, taken when the coroutine runs.
        repo.markDeposited(c.id, Clock.System.now().toEpochMilliseconds())
        refresh(
            scope        = scope,
            repo         = repo,
            cotisantRepo = cotisantRepo,
            vaRepo       = vaRepo,
            cotisations  = cotisations,
            cotisants    = cotisants,
            accountNames = accountNames,
            loading      = loading
        )
    }
}
