/*
 * Saves an immobilisation and its allocations, inserting or updating by id, then closes the form,
 * clears the edited item and passes all screen state holders to refresh.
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

suspend fun saveImmobilisationAndRefresh(
    item: Immobilisation,
    repo: ImmobilisationRepository,
    allocations: List<Pair<Int, Double>>,
    paidNow: Boolean,
    showFormState: MutableState<Boolean>,
    editItemState: MutableState<Immobilisation?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    itemsState: MutableState<List<Immobilisation>>,
    virtualAccountsState: MutableState<List<VirtualAccount>>,
    allocationsByItemState: MutableState<Map<Int, List<ImmobilisationAllocation>>>,
    paymentsByItemState: MutableState<Map<Int, List<ImmobilisationPayment>>>,
    loadingState: MutableState<Boolean>
) {
    // An id of 0 marks an item that has not been stored yet
    if (item.id == 0) {
        // Only an insert takes paidNow, while an update receives just the item and its
        // allocations.
        repo.insert(item, allocations, paidNow)
    } else {
        repo.update(item, allocations)
    }
    // Form flags are reset only after the save succeeds, so a failing save leaves the form open
    // with its item.
    showFormState.value = false
    editItemState.value = null
    refresh(scope, repo, vaRepo, itemsState, virtualAccountsState, allocationsByItemState, paymentsByItemState, loadingState)
}
