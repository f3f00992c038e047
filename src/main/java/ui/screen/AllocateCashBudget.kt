/*
 * Moves money from virtual accounts into the selected cash register. For each (account id, amount)
 * pair, it records a budget allocation on the register and debits that amount from the account,
 * all under one timestamp. Afterwards it reloads the accounts, closes the allocation dialog and
 * refreshes the registers and budget sources.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import model.CashBudgetSource
import model.CashRegister
import model.VirtualAccount
import repository.CashRepository
import repository.VirtualAccountRepository

internal suspend fun allocateCashBudget(
    allocations: List<Pair<Int, Double>>,
    vaRepo: VirtualAccountRepository,
    selectedRegisterState: MutableState<CashRegister?>,
    repo: CashRepository,
    strings: AppStrings,
    virtualAccountsState: MutableState<List<VirtualAccount>>,
    showBudgetAllocationState: MutableState<Boolean>,
    scope: CoroutineScope,
    registersState: MutableState<List<CashRegister>>,
    loadingState: MutableState<Boolean>,
    budgetSourcesState: MutableState<List<CashBudgetSource>>
) {
    // Throws if no register is selected, so callers must set one before calling.
    val reg = selectedRegisterState.value!!
    val now = Clock.System.now().toEpochMilliseconds()
    // An empty list writes nothing, but the dialog still closes and the views still refresh.
    for ((vaId, amount) in allocations) {
        repo.allocateBudget(reg.id, amount, vaId)
        vaRepo.debit(vaId, amount, "CASH_BUDGET", reg.id, strings.allocateBudget + " — " + reg.poleName, now)
    }
    virtualAccountsState.value = vaRepo.getAll()
    showBudgetAllocationState.value = false
    refreshRegisters(scope, repo, registersState, loadingState, selectedRegisterState)
    // Uses the register captured at the start, so sources reload for the register that received
    // the allocations.
    refreshSources(scope, repo, budgetSourcesState, reg.id)
}
