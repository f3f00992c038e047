/*
 * Deletes a payment by its id through the repository, then passes both repositories and all screen
 * state holders to refresh, with no form state to reset.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.Immobilisation
import model.ImmobilisationAllocation
import model.ImmobilisationPayment
import model.VirtualAccount
import repository.ImmobilisationRepository
import repository.VirtualAccountRepository

suspend fun deletePaymentAndRefresh(
    repo: ImmobilisationRepository,
    paymentId: Int,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    itemsState: MutableState<List<Immobilisation>>,
    virtualAccountsState: MutableState<List<VirtualAccount>>,
    allocationsByItemState: MutableState<Map<Int, List<ImmobilisationAllocation>>>,
    paymentsByItemState: MutableState<Map<Int, List<ImmobilisationPayment>>>,
    loadingState: MutableState<Boolean>
) {
    repo.deletePayment(paymentId)
    // Runs only after deletePayment returns, so an exception from the delete skips it and
    // propagates to the caller.
    refresh(scope, repo, vaRepo, itemsState, virtualAccountsState, allocationsByItemState, paymentsByItemState, loadingState)
}
