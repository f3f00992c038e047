/*
 * Tests fixed assets (immobilisations) in two ways: through the screen, and straight against
 * ImmobilisationRepository and the virtual-account balances. The UI test creates two assets, each
 * allocated 100% to one project account. It then edits one, pays part of it, and checks that an
 * overpayment is blocked in the form. Finally it deletes the payment, disposes of the other asset,
 * cancels the disposal and deletes that asset. The repository test follows the money: the shares
 * are normalised, balances go down by each payment and come back on deletion, and locked years or
 * a disposal dated before the acquisition throw.
 */
package ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.Immobilisation
import model.ImmobilisationPayment
import model.VirtualAccountType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import repository.ImmobilisationRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen
import java.util.Calendar

class ImmobilisationsScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Matches a node with the button text that has some ancestor with a child whose text contains
     * the label, which scopes a button to the card showing that asset.
     */
    private fun inCard(label: String, button: String) = hasText(button) and hasAnyAncestor(hasAnyChild(hasText(label, substring = true)))

    /**
     * Substring match, because amounts and badges appear inside longer card texts.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun entersTwoWithAllocationsPaysRefusesOverpaymentDeletesPaymentDisposesCancelsAndDeletes() {
        TestEnv.start()
        val repo = TestEnv.get<ImmobilisationRepository>()
        // Its name gives the allocation field "Projet Immo (%)" typed into below, and its balance
        // is checked at the end of the test.
        val va = runBlocking { TestEnv.get<VirtualAccountRepository>().getOrCreate(VirtualAccountType.PROJECT, "IMMO_UI", "Projet Immo") }
        rule.hostScreen(Screen.Immobilisations)
        // The computer (1200) is paid now; for the vehicle (6000) the single toggle is clicked, so
        // no payment is recorded at creation.
        for ((label, amount, paidNow) in listOf(Triple("ImmoOrdinateur", "1200", true), Triple("ImmoVehicule", "6000", false))) {
            rule.onNodeWithText(FR.newImmobilisation).performClick()
            rule.onNodeWithText(FR.immobilisationLabelField).performTextInput(label)
            rule.onNodeWithText(FR.grossValueLabel).performTextInput(amount)
            rule.onNodeWithText(FR.durationYearsField).performTextInput("4")
            rule.onNodeWithText("Projet Immo (%)").performScrollTo().performTextInput("100")
            if (!paidNow) rule.onNode(isToggleable()).performScrollTo().performClick()
            rule.onNodeWithText(FR.save).performClick()
            rule.until { shows(label) }
        }
        val all = runBlocking { repo.getAll() }.filter { it.label.startsWith("Immo") }
        val payments = runBlocking { repo.getAllPayments() }
        // Only the paid-now asset has a payment, for its full 1200.
        assertEquals(listOf(1200.0), payments.filter { p -> p.immobilisationId in all.map { it.id } }.map { it.amount })
        // Edit the second: 5 years.
        rule.onNode(inCard("ImmoVehicule", FR.modify)).performClick()
        rule.onNodeWithText(FR.durationYearsField).performTextClearance()
        rule.onNodeWithText(FR.durationYearsField).performTextInput("5")
        rule.onNodeWithText(FR.save).performClick()
        rule.until { runBlocking { repo.getAll() }.any { it.label == "ImmoVehicule" && it.dureeAnnees == 5 } }
        // A payment on the unpaid one; then more than what remains is refused.
        rule.onNode(inCard("ImmoVehicule", FR.addExpensePaymentButton)).performClick()
        rule.onNodeWithText(FR.amount).performTextClearance()
        rule.onNodeWithText(FR.amount).performTextInput("2500")
        rule.onNodeWithText("${FR.virtualAccount} : Projet Immo").assertExists()
        rule.onNodeWithText(FR.save).performClick()
        rule.until { shows("2 500,00 € / 6 000,00 €") }
        rule.onNode(inCard("ImmoVehicule", FR.addExpensePaymentButton)).performClick()
        rule.onNodeWithText(FR.amount).performTextClearance()
        // 6000 − 2500 leaves 3500 owed, so 5000 shows the exceeds-remaining message and save stays
        // disabled.
        rule.onNodeWithText(FR.amount).performTextInput("5000")
        assertTrue(shows(FR.amountExceedsRemaining))
        rule.onNodeWithText(FR.save).assertIsNotEnabled()
        rule.onNodeWithText(FR.cancel).performClick()
        // Delete that payment (confirmed).
        rule.onAllNodes(inCard("ImmoVehicule", FR.delete))[0].performClick() // the payment's, above the item's
        rule.onNodeWithText(FR.deletePaymentConfirm).assertExists()
        // The confirm button is the "delete" text inside the dialog, which keeps it apart from the
        // card's buttons.
        rule.onNode(hasText(FR.delete) and hasAnyAncestor(isDialog())).performClick()
        rule.until { shows("0,00 € / 6 000,00 €") }
        // Dispose the first, cancel the disposal, delete it.
        rule.onNode(inCard("ImmoOrdinateur", FR.disposeAction)).performClick()
        rule.onNodeWithText(FR.validate).performClick()
        rule.until { shows(FR.disposedBadge) }
        rule.onNode(inCard("ImmoOrdinateur", FR.cancelDisposalAction)).performClick()
        rule.until { !shows(FR.disposedBadge) }
        // The last matching delete is the asset's own, after any payment buttons in the card.
        rule.onAllNodes(inCard("ImmoOrdinateur", FR.delete)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.until { runBlocking { repo.getAll() }.count { it.label.startsWith("Immo") } == 1 }
        // Its "paid now" debit went with it; the other one has no payment left.
        assertEquals(0.0, runBlocking { TestEnv.get<VirtualAccountRepository>().getBalance(va.id) }, 0.001)
    }

    @Test
    fun allocationsAndPaymentsDebitTheAccountsAndTheRepositoryRefusesOverpaymentLockedYearsAndEarlyDisposal() = runBlocking {
        TestEnv.start()
        lockYear2019()
        val repo = TestEnv.get<ImmobilisationRepository>()
        val vaRepo = TestEnv.get<VirtualAccountRepository>()
        val a = vaRepo.getOrCreate(VirtualAccountType.PROJECT, "IMMO_A", "Immo A")
        val b = vaRepo.getOrCreate(VirtualAccountType.PROJECT, "IMMO_B", "Immo B")
        val day = Calendar.getInstance().apply { set(2024, 5, 1) }.timeInMillis
        val item = Immobilisation(label = "Four", amount = 1000.0, acquisitionDate = day, dureeAnnees = 5)
        // Paid now: one payment per allocation, 60/40 of the amount (the shares are normalised).
        val id = repo.insert(item, listOf(a.id to 30.0, b.id to 20.0), true)
        // Sorted by account id so the check does not depend on the order the allocations come back
        // in.
        assertEquals(listOf(600.0, 400.0), repo.getAllocationsByImmobilisationIds(listOf(id))[id]!!.sortedBy { it.virtualAccountId }.map { it.amount })
        assertEquals(-600.0, vaRepo.getBalance(a.id), 0.001)
        assertEquals(-400.0, vaRepo.getBalance(b.id), 0.001)
        // Not paid now: nothing is debited until a payment is added; deleting it gives it back.
        val id2 = repo.insert(item.copy(label = "Four 2"), listOf(a.id to 100.0), false)
        assertEquals(-600.0, vaRepo.getBalance(a.id), 0.001)
        // 700 of the 1000 owed takes Alpha from −600 to −1300. Another 300.02 would go 0.02 over
        // the remaining 300, so addPayment rejects it.
        val pid = repo.addPayment(ImmobilisationPayment(immobilisationId = id2, virtualAccountId = a.id, amount = 700.0, date = day))
        assertEquals(-1300.0, vaRepo.getBalance(a.id), 0.001)
        assertTrue(runCatching { repo.addPayment(ImmobilisationPayment(immobilisationId = id2, virtualAccountId = a.id, amount = 300.02, date = day)) }
            .exceptionOrNull() is IllegalArgumentException)
        // Deleting the payment credits its 700 back, returning Alpha to −600.
        repo.deletePayment(pid)
        assertEquals(-600.0, vaRepo.getBalance(a.id), 0.001)
        // A locked year and a disposal before the acquisition are refused (IllegalStateException, shown by the screen).
        val locked = Calendar.getInstance().apply { set(2019, 2, 1) }.timeInMillis
        // 1 March 2019 (months count from zero) falls in the year locked at the start of this
        // test.
        assertTrue(runCatching { repo.insert(item.copy(acquisitionDate = locked), emptyList(), false) }.exceptionOrNull() is IllegalStateException)
        // 86,400,000 ms is one day, so this disposal date is the day before the acquisition.
        assertTrue(runCatching { repo.dispose(id, day - 86_400_000L, 0.0, null) }.exceptionOrNull() is IllegalStateException)
        // Deleting the items gives their payments back.
        repo.delete(id)
        repo.delete(id2)
        // With both assets deleted, every debit is returned and the two balances sum to 0.
        assertEquals(0.0, vaRepo.getBalance(a.id) + vaRepo.getBalance(b.id), 0.001)
    }
}
