/*
 * Selects the loan for the repayment view, hides the form and clears the edit target.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import model.Loan

internal class ShowRepaymentAction(
    private val loan: Loan,
    private val showRepaymentForState: MutableState<Loan?>,
    private val showFormState: MutableState<Boolean>,
    private val editLoanState: MutableState<Loan?>,
) : Function0<Unit> {
    override fun invoke() {
        showRepaymentForState.value = loan
        showFormState.value = false
        // Any mark-repaid selection is left unchanged here.
        editLoanState.value = null
    }
}
