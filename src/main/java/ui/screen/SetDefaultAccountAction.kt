/*
 * Marks one account as the default by its id through the repository, then calls refresh with the
 * scope, repository and all the state holders.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.BankAccount
import repository.BankAccountRepository

suspend fun setDefaultAccountAction(
	repo: BankAccountRepository,
	item: BankAccount,
	scope: CoroutineScope,
	items: MutableState<List<BankAccount>>,
	balances: MutableState<Map<Int, Double>>,
	undepositedTotal: MutableState<Double>,
	loading: MutableState<Boolean>,
	selected: MutableState<BankAccount?>
) {
	repo.setDefault(item.id)
	// Called only after setDefault returns.
	refresh(scope, repo, items, balances, undepositedTotal, loading, selected)
}
