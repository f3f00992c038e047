/*
 * Stores an account by insert or update, sets the form flag to false and the edit holder to null,
 * then calls refresh with the shared state holders.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.BankAccount
import repository.BankAccountRepository

suspend fun saveAccountAction(
	item: BankAccount,
	repo: BankAccountRepository,
	showForm: MutableState<Boolean>,
	editItem: MutableState<BankAccount?>,
	scope: CoroutineScope,
	items: MutableState<List<BankAccount>>,
	balances: MutableState<Map<Int, Double>>,
	undepositedTotal: MutableState<Double>,
	loading: MutableState<Boolean>,
	selected: MutableState<BankAccount?>
) {
	// An id of 0 marks an account that has not been stored yet
	if (item.id == 0) {
		repo.insert(item)
	} else {
		// Any nonzero id, for example 5, is taken as an account that is already stored.
		repo.update(item)
	}
	setShowForm(showForm, false)
	setEditItem(editItem, null)
	refresh(scope, repo, items, balances, undepositedTotal, loading, selected)
}
