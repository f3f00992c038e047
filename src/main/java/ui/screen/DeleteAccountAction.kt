/*
 * Deletes an account by id, passes null to the selection holder, then calls refresh with the
 * scope, repository and all the UI state holders.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.BankAccount
import repository.BankAccountRepository

suspend fun deleteAccountAction(
	repo: BankAccountRepository,
	item: BankAccount,
	selected: MutableState<BankAccount?>,
	scope: CoroutineScope,
	items: MutableState<List<BankAccount>>,
	balances: MutableState<Map<Int, Double>>,
	undepositedTotal: MutableState<Double>,
	loading: MutableState<Boolean>
) {
	// Runs first, so refresh is called only after the delete returns.
	repo.delete(item.id)
	setSelectedAccount(selected, null)
	refresh(scope, repo, items, balances, undepositedTotal, loading, selected)
}
