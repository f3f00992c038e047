/*
 * Deletes the entries between start and end, closes the reset dialog, then reloads the list
 * through refresh, which receives the shared Compose states.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.RevenuDivers
import repository.RevenusDiversRepository
import repository.VirtualAccountRepository

suspend fun resetRevenus(
    repo: RevenusDiversRepository,
    start: Long,
    end: Long,
    showResetDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    revenus: MutableState<List<RevenuDivers>>,
    accountNames: MutableState<Map<Int, String>>,
    loading: MutableState<Boolean>
) {
    // Deletion runs before refresh so the reload reflects the removed range.
    repo.deleteByDateRange(start, end)
    showResetDialog.value = false
    refresh(scope, repo, vaRepo, revenus, accountNames, loading)
}
