/*
 * Exercises the donors screen: creating a legal-entity donor and editing it, searching and
 * filtering by donor type, and showing a donor's donation history. It also deletes donors both
 * from the detail view and from the edit form. Each test starts TestEnv and then checks the
 * results through DonorRepository by polling with rule.waitFor.
 */
package ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.Donation
import model.DonationCategory
import model.Donor
import model.DonorType
import model.PaymentMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.DonationRepository
import repository.DonorRepository
import testsupport.TestEnv
import unnamed.Screen

class DonorsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val donors get() = TestEnv.get<DonorRepository>()

    @Before fun start() = TestEnv.start()

    private fun field(label: String) = rule.onNodeWithText(label)

    @Test
    fun createsLegalEntityThenEditsIt() {
        rule.show(Screen.Donors)
        rule.onNodeWithText(FR.newDonor).performClick()
        rule.onNodeWithText(FR.save).assertIsNotEnabled() // no name yet
        // Marking the donor as a legal entity brings the company, SIREN and legal form fields; the
        // company name alone is enough for saving to go through.
        rule.onNodeWithText(FR.donorIsLegalEntity).performClick()
        field(FR.company).performTextInput("Boulangerie Nour")
        field(FR.donorSiren).performTextInput("123456789")
        field(FR.donorLegalForm).performTextInput("SARL")
        rule.onNodeWithText(FR.save).performClick()
        rule.waitFor { donors.getAll().any { it.company == "Boulangerie Nour" } }
        val saved = runBlocking { donors.getAll().single { it.company == "Boulangerie Nour" } }
        // All three legal-entity fields are stored as typed.
        assertTrue(saved.isLegalEntity); assertEquals("123456789", saved.siren); assertEquals("SARL", saved.legalForm)

        rule.onNodeWithText(FR.searchByNameEmail).performTextInput("Boulangerie")
        rule.waitForText("Boulangerie Nour")
        rule.onAllNodesWithText("Boulangerie Nour").onFirst().performClick()
        rule.onNodeWithText(FR.modify).performClick()
        // The city is typed into an empty field, so the stored city becomes exactly Lyon.
        field(FR.city).performTextInput("Lyon")
        rule.onNodeWithText(FR.save).performClick()
        rule.waitFor { donors.getById(saved.id)?.city == "Lyon" }
    }

    @Test
    fun searchesAndFiltersByType() {
        runBlocking {
            donors.insert(Donor(firstName = "Yacine", lastName = "Zerrouki", email = "yz@example.org", donorType = DonorType.REGULAR))
            donors.insert(Donor(firstName = "Samia", lastName = "Zerrouki", donorType = DonorType.NEW))
        }
        rule.show(Screen.Donors)
        rule.waitForText("Samia Zerrouki")
        // The search also matches email, so the partial address leaves only the donor who has it.
        rule.onNodeWithText(FR.searchByNameEmail).performTextInput("yz@example")
        rule.until { rule.onAllNodesWithText("Samia Zerrouki").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Yacine Zerrouki").assertExists()
        // The type filter then hides the remaining REGULAR donor, since only the other donor is
        // NEW.
        rule.onNodeWithText(DonorType.NEW.label).performClick()
        rule.until { rule.onAllNodesWithText("Yacine Zerrouki").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun showsHistoryAndDeletesFromDetailAndFromForm() {
        // Two donors share a last name, and only the first gets a donation.
        val (a, b) = runBlocking {
            val a = donors.insert(Donor(firstName = "Karim", lastName = "Haddad"))
            val b = donors.insert(Donor(firstName = "Leila", lastName = "Haddad"))
            TestEnv.get<DonationRepository>().insert(Donation(donorId = a, donorName = "Karim Haddad", amount = 77.5,
                date = System.currentTimeMillis(), paymentMethod = PaymentMethod.CARD, category = DonationCategory.ZAKAT_MAL))
            a to b
        }
        rule.show(Screen.Donors)
        rule.waitForText("Karim Haddad")
        rule.onNodeWithText("Karim Haddad").performClick()
        // The detail view lists the donor's history, shown here by the label of the donation's
        // category.
        rule.waitForText(DonationCategory.ZAKAT_MAL.label)
        rule.onNodeWithText(FR.deleteDonor).performClick()
        // Deleting from the detail view asks for confirmation before the donor is removed.
        rule.onNodeWithText(FR.delete).performClick()
        rule.waitFor { donors.getAll().none { it.id == a } }

        rule.onNodeWithText("Leila Haddad").performClick()
        rule.onNodeWithText(FR.modify).performClick()
        // The second donor is deleted from its edit form in one step.
        rule.onNodeWithText(FR.delete).performClick()
        rule.waitFor { donors.getAll().none { it.id == b } }
    }
}
