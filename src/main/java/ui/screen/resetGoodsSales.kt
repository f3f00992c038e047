/*
 * Deletes goods sales in a date range, closes the reset dialog, then reloads sales and account
 * names through refresh.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.GoodsSale
import repository.GoodsSaleRepository
import repository.VirtualAccountRepository

internal suspend fun resetGoodsSales(
    repo: GoodsSaleRepository,
    start: Long,
    end: Long,
    showResetDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    sales: MutableState<List<GoodsSale>>,
    accountNames: MutableState<Map<Int, String>>,
    loading: MutableState<Boolean>
) {
    // If deletion throws, the dialog stays open and no refresh runs; otherwise the reload below
    // reads data after the removal.
    repo.deleteByDateRange(start, end)
    showResetDialog.value = false
    refresh(scope, repo, vaRepo, sales, accountNames, loading)
}
