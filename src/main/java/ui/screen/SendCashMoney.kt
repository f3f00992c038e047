/*
 * Takes money out of a cash register in one of two ways. It either credits the shared cash virtual
 * account and records an expense movement on the register, or credits a chosen virtual account and
 * records a budget return. Both ways reload the accounts, close the send dialog and refresh the
 * registers and sources.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import model.CashBudgetSource
import model.CashMovement
import model.CashRegister
import model.MovementType
import model.VirtualAccount
import model.VirtualAccountType
import repository.CashRepository
import repository.VirtualAccountRepository

internal suspend fun sendCashMoney(
    isCashAccount: Boolean,
    vaRepo: VirtualAccountRepository,
    strings: AppStrings,
    amount: Double,
    reg: CashRegister,
    repo: CashRepository,
    destinationAccountId: Int?,
    scope: CoroutineScope,
    movementsState: MutableState<List<CashMovement>>,
    virtualAccountsState: MutableState<List<VirtualAccount>>,
    showSendMoneyState: MutableState<Boolean>,
    registersState: MutableState<List<CashRegister>>,
    loadingState: MutableState<Boolean>,
    selectedRegisterState: MutableState<CashRegister?>,
    budgetSourcesState: MutableState<List<CashBudgetSource>>
) {
    val now = Clock.System.now().toEpochMilliseconds()
    val label = strings.sendMoneyLabel
    // isCashAccount takes precedence over destinationAccountId. If it is false and the destination
    // is null, no money moves, but the dialog still closes and the views refresh.
    if (isCashAccount) {
        // The cash account is created on first use, so the credit always has a target.
        val cashAccount = vaRepo.getOrCreate(VirtualAccountType.CASH, "CAISSES", strings.cashAccountName)
        vaRepo.credit(cashAccount.id, amount, "CASH_SEND", reg.id, "$label — ${reg.poleName}", now)
        repo.insertMovement(
            CashMovement(
                cashRegisterId = reg.id, date = now,
                type = MovementType.EXPENSE, label = label, amount = amount
            )
        )
        // Movements are reloaded only here, because only this branch inserts one.
        refreshMovements(scope, repo, movementsState, reg.id)
    } else if (destinationAccountId != null) {
        vaRepo.credit(destinationAccountId, amount, "CASH_RETURN", reg.id, "$label — ${reg.poleName}", now)
        // The single destination is passed as a one-element list of (account id, amount) pairs.
        repo.returnBudget(reg.id, listOf(destinationAccountId to amount))
    }
    virtualAccountsState.value = vaRepo.getAll()
    showSendMoneyState.value = false
    refreshRegisters(scope, repo, registersState, loadingState, selectedRegisterState)
    refreshSources(scope, repo, budgetSourcesState, reg.id)
}
