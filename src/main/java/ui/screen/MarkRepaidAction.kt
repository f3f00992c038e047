/*
 * Selects the loan for the mark-repaid view and clears the form, edit and repayment selections.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import model.Loan

internal class MarkRepaidAction(
    private val loan: Loan,
    private val showMarkRepaidForState: MutableState<Loan?>,
    private val showFormState: MutableState<Boolean>,
    private val editLoanState: MutableState<Loan?>,
    private val showRepaymentForState: MutableState<Loan?>,
) : Function0<Unit> {
    override fun invoke() {
        // These four writes leave only the mark-repaid selection set.
        showMarkRepaidForState.value = loan
        showFormState.value = false
        editLoanState.value = null
        showRepaymentForState.value = null
    }
}
