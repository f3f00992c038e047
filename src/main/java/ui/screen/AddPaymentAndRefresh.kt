/*
 * Stores a new payment for an immobilisation, clears the item whose payment form is shown, then
 * passes both repositories and all screen state holders to refresh.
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

suspend fun addPaymentAndRefresh(
    repo: ImmobilisationRepository,
    payment: ImmobilisationPayment,
    showPaymentForState: MutableState<Immobilisation?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    itemsState: MutableState<List<Immobilisation>>,
    virtualAccountsState: MutableState<List<VirtualAccount>>,
    allocationsByItemState: MutableState<Map<Int, List<ImmobilisationAllocation>>>,
    paymentsByItemState: MutableState<Map<Int, List<ImmobilisationPayment>>>,
    loadingState: MutableState<Boolean>
) {
    repo.addPayment(payment)
    // This is cleared only after addPayment returns, so if storing throws, the form keeps its item
    // and refresh never runs.
    showPaymentForState.value = null
    refresh(scope, repo, vaRepo, itemsState, virtualAccountsState, allocationsByItemState, paymentsByItemState, loadingState)
}
