/*
 * Calls cederBien on the repository with the item's id, dateCession, prix and accountId, then
 * calls refresh with the scope, both repositories and the screen's state holders.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.LegsDonation
import model.VirtualAccount
import repository.LegsRepository
import repository.VirtualAccountRepository

internal suspend fun cederLegsDonation(
    repo: LegsRepository,
    item: LegsDonation,
    dateCession: Long,
    prix: Double,
    accountId: Int,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    items: MutableState<List<LegsDonation>>,
    virtualAccounts: MutableState<List<VirtualAccount>>,
    loading: MutableState<Boolean>,
    selected: MutableState<LegsDonation?>
) {
    // Refresh starts only after this suspend call returns, and if it throws, refresh is skipped.
    repo.cederBien(item.id, dateCession, prix, accountId)
    refresh(scope, repo, vaRepo, items, virtualAccounts, loading, selected)
}
