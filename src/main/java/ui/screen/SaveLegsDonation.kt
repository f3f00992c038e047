/*
 * Inserts or updates a legs donation, then closes the form, clears the item being edited and calls
 * refresh with the screen's shared state.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.LegsDonation
import model.VirtualAccount
import repository.LegsRepository
import repository.VirtualAccountRepository

internal suspend fun saveLegsDonation(
    repo: LegsRepository,
    item: LegsDonation,
    showForm: MutableState<Boolean>,
    editItem: MutableState<LegsDonation?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    items: MutableState<List<LegsDonation>>,
    virtualAccounts: MutableState<List<VirtualAccount>>,
    loading: MutableState<Boolean>,
    selected: MutableState<LegsDonation?>
) {
    // An id of 0 marks an item that has not been stored yet
    if (item.id == 0) repo.insert(item) else repo.update(item)
    // These run only after insert or update returns, so a throwing call leaves the form open and
    // editItem set.
    showForm.value = false
    editItem.value = null
    refresh(scope, repo, vaRepo, items, virtualAccounts, loading, selected)
}
