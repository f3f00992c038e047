/*
 * Saves a global expense and its allocations, updates its attachments, closes the form and
 * refreshes the screen's data. New and existing expenses take separate repository paths, and both
 * yield the id that the attachment steps use. Only the insert path receives paidNow; update gets
 * just the expense and its allocations.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair
import model.ExpenseAllocation
import model.GlobalExpense
import model.GlobalExpensePayment
import model.VirtualAccount
import model.AppSettings
import repository.AttachmentRepository
import repository.GlobalExpenseRepository
import repository.SettingsRepository
import repository.VirtualAccountRepository

suspend fun saveExpense(
    expense: GlobalExpense,
    repo: GlobalExpenseRepository,
    allocs: List<Pair<Int, Double>>,
    paidNow: Boolean,
    removedExistingIds: List<Int>,
    pendingAttachmentPaths: List<String>,
    attachmentRepo: AttachmentRepository,
    showForm: MutableState<Boolean>,
    editExpense: MutableState<Pair<GlobalExpense, List<ExpenseAllocation>>?>,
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
    // A new expense (id 0) gets its id from the insert; an existing one keeps its own
    val id = if (expense.id == 0) repo.insert(expense, allocs, paidNow) else {
        // On the edit path the expense keeps its id; for example, id 12 is updated and 12 is used
        // below.
        repo.update(expense, allocs)
        expense.id
    }
    // Attachments removed in the form are deleted by their ids before new ones are added; an empty
    // list does nothing.
    removedExistingIds.forEach { attachmentRepo.delete(it) }
    // Each pending path is stored under the GLOBAL_EXPENSE owner type with the resolved id, so a
    // new expense needs its insert to finish first.
    pendingAttachmentPaths.forEach { attachmentRepo.insert("GLOBAL_EXPENSE", id, it) }
    showForm.value = false
    editExpense.value = null
    // The refresh runs last, so it reads the saved expense together with its attachment changes.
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
