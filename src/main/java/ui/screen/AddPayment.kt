/*
 * Records a payment against a global expense, closes the payment view, then refreshes the screen's
 * expense data. Each step is awaited in turn, so the refresh starts only after the repository
 * write has returned.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair
import model.AppSettings
import model.ExpenseAllocation
import model.GlobalExpense
import model.GlobalExpensePayment
import model.VirtualAccount
import repository.GlobalExpenseRepository
import repository.SettingsRepository
import repository.VirtualAccountRepository

suspend fun addPayment(
    repo: GlobalExpenseRepository,
    payment: GlobalExpensePayment,
    showPaymentFor: MutableState<GlobalExpense?>,
    scope: CoroutineScope,
    vaRepo: VirtualAccountRepository,
    settingsRepo: SettingsRepository,
    expenses: MutableState<List<Pair<GlobalExpense, List<ExpenseAllocation>>>>,
    virtualAccounts: MutableState<List<VirtualAccount>>,
    paymentsByExpense: MutableState<Map<Int, List<GlobalExpensePayment>>>,
    appSettings: MutableState<AppSettings>,
    loading: MutableState<Boolean>,
    lastRefresh: MutableState<Long>
) {
    repo.addPayment(payment)
    // Clearing the selected expense hides the payment view only after the write succeeds; if
    // addPayment throws, this line and the refresh are skipped and the view stays open.
    showPaymentFor.value = null
    // The same scope, repositories and state holders, including loading and lastRefresh, go to
    // refreshExpenses, which the other screen actions call in the same way.
    refreshExpenses(
        scope,
        repo,
        vaRepo,
        settingsRepo,
        expenses,
        virtualAccounts,
        paymentsByExpense,
        appSettings,
        loading,
        lastRefresh
    )
}
