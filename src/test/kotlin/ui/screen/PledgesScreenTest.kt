/*
 * Tests the pledges screen through rule.show and checks PledgeRepository and DonationRepository
 * directly. pledge() inserts a donor and a pledge whose donorName is the donor's full name. This
 * lets the screen's text be matched by that name. The tests cover creating and editing a pledge
 * with the donor check, turning a pledge into a donation and filtering by status, and deleting one
 * pledge and then resetting a date range.
 */
package ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.DonationPledge
import model.Donor
import model.PledgeStatus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.DonationRepository
import repository.DonorRepository
import repository.PledgeRepository
import testsupport.TestEnv
import unnamed.Screen

class PledgesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val pledges get() = TestEnv.get<PledgeRepository>()

    /**
     * Starts TestEnv before each test so pledge() has repositories to write to before the screen
     * is shown.
     */
    @Before fun start() = TestEnv.start()

    private fun pledge(name: String, amount: Double, expected: Long) = runBlocking {
        val donorId = TestEnv.get<DonorRepository>().insert(Donor(firstName = name, lastName = "Promesse"))
        pledges.insert(DonationPledge(donorId = donorId, donorName = "$name Promesse", amount = amount, expectedDate = expected))
    }

    @Test
    fun createsThenEditsAPledgeAndRefusesAMissingDonor() {
        // The donor exists before the screen opens, so the donor picker lists it.
        runBlocking { TestEnv.get<DonorRepository>().insert(Donor(firstName = "Nadia", lastName = "Benali")) }
        rule.show(Screen.Pledges)
        rule.onNodeWithText(FR.newPledge).performClick()
        rule.onNodeWithText(FR.pledgedAmount).performTextInput("250")
        rule.onNodeWithText(FR.expectedDateLabel).performTextInput("15/06/2031")
        rule.onNodeWithText(FR.save).performClick()
        rule.onAllNodesWithText(FR.donorRequired).onLast().assertExists() // error shown, form still open
        // "—" is the donor picker while no donor is chosen.
        rule.onNodeWithText("—").performClick()
        rule.waitForText("Nadia Benali")
        rule.onNodeWithText("Nadia Benali").performClick()
        rule.onNodeWithText(FR.save).performClick()
        rule.waitFor { pledges.getAll().any { it.donorName == "Nadia Benali" && it.amount == 250.0 } }

        rule.waitForText("Nadia Benali")
        rule.onAllNodesWithText(FR.modify).onLast().performClick()
        // The amount field holds the stored Double as text, "250.0", so it is found by that value
        // and cleared before the new amount is typed.
        rule.onNodeWithText("250.0").performTextClearance()
        rule.onNodeWithText(FR.pledgedAmount).performTextInput("300")
        rule.onNodeWithText(FR.save).performClick()
        rule.waitFor { pledges.getAll().any { it.donorName == "Nadia Benali" && it.amount == 300.0 } }
    }

    @Test
    fun fulfilsAPledgeIntoADonationAndFiltersByStatus() {
        val id = pledge("Omar", 120.0, dateOf(2000, 1, 1)) // the oldest: first in the list
        pledge("Sara", 80.0, dateOf(2031, 3, 1))
        rule.show(Screen.Pledges)
        rule.waitForText("Omar Promesse")
        // The first fulfil button belongs to the first row, Omar's pledge. The last one, clicked
        // below, confirms the dialog that the first click opened.
        rule.onAllNodesWithText(FR.fulfillPledge).onFirst().performClick()
        rule.onNodeWithText(FR.dateReceivedLabel).performTextClearance()
        rule.onNodeWithText(FR.dateReceivedLabel).performTextInput("02/02/2031")
        rule.onAllNodesWithText(FR.fulfillPledge).onLast().performClick()
        rule.waitFor { pledges.getAll().single { it.id == id }.status == PledgeStatus.FULFILLED }
        val donation = runBlocking { TestEnv.get<DonationRepository>().getById(pledges.getAll().single { it.id == id }.fulfilledDonationId!!)!! }
        assertEquals(120.0, donation.amount, 0.001)
        // Dates are compared as whole-day counts, milliseconds divided by one day's milliseconds.
        // Both sides fall on 2 February 2031, so the day numbers agree whatever the time stored.
        assertEquals(dateOf(2031, 2, 2) / 86_400_000, donation.date / 86_400_000)

        // The fulfilled filter keeps Omar's fulfilled pledge and hides Sara's, which is still
        // pending.
        rule.onAllNodesWithText(FR.fulfilled).onFirst().performClick()
        rule.until { rule.onAllNodesWithText("Sara Promesse").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Omar Promesse").assertExists()
    }

    @Test
    fun deletesOneAndResetsARange() {
        val a = pledge("Ilyes", 10.0, dateOf(2000, 1, 2))
        val b = pledge("Rania", 20.0, dateOf(2032, 5, 10))
        val c = pledge("Hakim", 30.0, dateOf(2032, 5, 20))
        rule.show(Screen.Pledges)
        rule.waitForText("Ilyes Promesse")
        val ids = { runBlocking { pledges.getAll().map { it.id }.toSet() } }
        val row = rule.onAllNodesWithText(FR.delete)
        // Picks the delete button at Ilyes's index in getAll(). This relies on the screen listing
        // pledges in the same order as the repository.
        row[runBlocking { pledges.getAll() }.indexOfFirst { it.id == a }].performClick()
        rule.until { a !in ids() }

        rule.onNodeWithText(FR.resetButton).performClick()
        // The May 2032 range covers Rania's pledge (10 May) and Hakim's (20 May), so the reset
        // removes both.
        rule.onNodeWithText(FR.filterDateFrom).performTextInput("01/05/2032")
        rule.onNodeWithText(FR.filterDateTo).performTextInput("31/05/2032")
        rule.onNodeWithText(FR.resetConfirmButton).performClick()
        rule.until { b !in ids() && c !in ids() }
    }
}
