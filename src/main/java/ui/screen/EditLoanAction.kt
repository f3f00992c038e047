/*
 * Opens the loan form for editing the chosen loan and closes the repayment view, all by writing
 * shared Compose states.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import model.Loan

internal class EditLoanAction(
    private val loan: Loan,
    private val editLoanState: MutableState<Loan?>,
    private val showFormState: MutableState<Boolean>,
    private val formInstanceKeyState: MutableState<Int>,
    private val showRepaymentForState: MutableState<Loan?>,
) : Function0<Unit> {
    override fun invoke() {
        editLoanState.value = loan
        showFormState.value = true
        // A new key makes the form start over with the selected loan
        formInstanceKeyState.value = formInstanceKeyState.value + 1
        // Clearing the repayment target leaves the form as the only open panel.
        showRepaymentForState.value = null
    }
}
