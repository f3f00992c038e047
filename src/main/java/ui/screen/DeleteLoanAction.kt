/*
 * Deletes the given loan through LoanRepository and then calls refresh, packaged as a no-argument
 * function object that a caller can invoke. Both steps run in the block handed to
 * scope.launchSafely, whose handler stores what it receives in lockErrorState.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import model.Loan
import model.LoanAllocation
import model.LoanRepayment
import model.VirtualAccount
import repository.AttachmentRepository
import repository.LoanRepository
import repository.VirtualAccountRepository
import ui.component.launchSafely

internal class DeleteLoanAction(
    private val scope: CoroutineScope,
    private val lockErrorState: MutableState<String?>,
    private val repo: LoanRepository,
    private val loan: Loan,
    private val vaRepo: VirtualAccountRepository,
    private val attachmentRepo: AttachmentRepository,
    private val loansState: MutableState<List<Loan>>,
    private val virtualAccountsState: MutableState<List<VirtualAccount>>,
    private val loanAllocationsState: MutableState<Map<Int, List<LoanAllocation>>>,
    private val repaymentsByLoanState: MutableState<Map<Int, List<LoanRepayment>>>,
    private val loanIdsWithAttestationState: MutableState<Set<Int>>,
    private val loadingState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        scope.launchSafely({ lockErrorState.value = it }) {
            // If delete throws, the next statement is never reached, so refresh runs only after a
            // deletion that returned normally.
            repo.delete(loan.id)
            // Refresh gets the same scope, all three repositories and every state this action
            // holds except lockErrorState.
            refresh(
                scope,
                repo,
                vaRepo,
                attachmentRepo,
                loansState,
                virtualAccountsState,
                loanAllocationsState,
                repaymentsByLoanState,
                loanIdsWithAttestationState,
                loadingState,
            )
        }
    }
}
