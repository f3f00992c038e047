/*
 * Deletes expenses within a date range, closes the reset dialog and refreshes the screen's data.
 * The steps run in order, so the dialog closes and the refresh runs only if the deletion returns
 * without throwing.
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

suspend fun resetExpenses(
    repo: GlobalExpenseRepository,
    start: Long,
    end: Long,
    showResetDialog: MutableState<Boolean>,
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
    // start and end are passed on unchanged as Long values; the repository decides whether the
    // bounds are inclusive.
    repo.deleteByDateRange(start, end)
    showResetDialog.value = false
    // The refresh comes after the delete, so it reads the repository once the range is gone.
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
