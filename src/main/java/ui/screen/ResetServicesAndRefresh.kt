/*
 * Deletes the services in a date range, closes the reset dialog, then reloads the services list,
 * account names and loading flag through refreshServices.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.ServiceItem
import repository.ServiceRepository
import repository.VirtualAccountRepository

internal suspend fun resetServicesAndRefresh(
    repo: ServiceRepository,
    start: Long,
    end: Long,
    showResetDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    services: MutableState<List<ServiceItem>>,
    accountNames: MutableState<Map<Int, String>>,
    loading: MutableState<Boolean>
) {
    // The delete finishes before the dialog closes and the refresh starts, so the reload reads
    // data after removal; start and end go straight to the repository.
    repo.deleteByDateRange(start, end)
    setShowResetDialog(showResetDialog, false)
    refreshServices(scope, repo, vaRepo, services, accountNames, loading)
}

private fun setShowResetDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
