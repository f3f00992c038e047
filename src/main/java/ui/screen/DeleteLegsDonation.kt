/*
 * Deletes a legs donation by its id, clears the selection, then calls refresh with the screen's
 * shared state, in that order.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.LegsDonation
import model.VirtualAccount
import repository.LegsRepository
import repository.VirtualAccountRepository

internal suspend fun deleteLegsDonation(
    repo: LegsRepository,
    item: LegsDonation,
    selected: MutableState<LegsDonation?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    items: MutableState<List<LegsDonation>>,
    virtualAccounts: MutableState<List<VirtualAccount>>,
    loading: MutableState<Boolean>
) {
    repo.delete(item.id)
    // Clearing first means refresh receives a null selection rather than the deleted item.
    selected.value = null
    refresh(scope, repo, vaRepo, items, virtualAccounts, loading, selected)
}
