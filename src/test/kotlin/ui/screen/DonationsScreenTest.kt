/*
 * Exercises the donations screen: creating, editing and deleting a donation; browsing by month and
 * marking deposits; fiscal receipts with and without a stored signature; recurring donations; and
 * the refusal to delete in a locked year. Each test starts TestEnv. donor and donation insert rows
 * directly and return their ids, which the tests poll through DonationRepository after each click.
 * pick drives dropdowns, and the screen's month and year selectors decide which donations are
 * listed.
 */
package ui.screen

import androidx.compose.ui.test.assertCountEquals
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
import model.Donation
import model.DonationCategory
import model.Donor
import model.PaymentMethod
import model.SignatureStampType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.DonationRepository
import repository.DonorRepository
import repository.FiscalYearRepository
import repository.RecurringDonationRepository
import repository.SettingsRepository
import repository.SignatureStampRepository
import testsupport.TestEnv
import unnamed.Screen
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO

class DonationsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val donations get() = TestEnv.get<DonationRepository>()
    private val donors get() = TestEnv.get<DonorRepository>()

    @Before fun start() = TestEnv.start()

    private fun donor(first: String, last: String) = runBlocking { donors.insert(Donor(firstName = first, lastName = last)) }

    /**
     * Defaults to cash with no fiscal receipt requested; the category is always GENERAL.
     */
    private fun donation(donorId: Int, name: String, amount: Double, date: Long, method: PaymentMethod = PaymentMethod.CASH, fiscal: Boolean = false) =
        runBlocking {
            donations.insert(Donation(donorId = donorId, donorName = name, amount = amount, date = date, paymentMethod = method,
                category = DonationCategory.GENERAL, wantsFiscalReceipt = fiscal))
        }

    private fun pick(current: String, option: String) {
        // The last node with the current text is taken as the dropdown. Then the last node with
        // the option is taken as the opened menu entry, which comes after any earlier node with
        // that text.
        rule.onAllNodesWithText(current).onLast().performClick()
        rule.onAllNodesWithText(option).onLast().performClick()
    }

    @Test
    fun createsEditsAndDeletesADonationRefusingAMissingDonor() {
        donor("Amine", "Saidi")
        rule.show(Screen.Donations)
        rule.onNodeWithText(FR.newDonation).performClick()
        rule.onNodeWithText(FR.amount).performTextInput("45,50")
        rule.onNodeWithText(FR.save).performClick()
        // Saving without a donor is refused with a message; "—" is the empty donor choice, which
        // pick replaces next.
        rule.onAllNodesWithText(FR.donorRequired).onLast().assertExists()
        pick("—", "Amine Saidi")
        rule.onNodeWithText(FR.save).performClick()
        // 45,50 typed with a comma is stored as 45.5.
        rule.waitFor { donations.getAll().any { it.donorName == "Amine Saidi" && it.amount == 45.5 } }
        val id = runBlocking { donations.getAll().single { it.donorName == "Amine Saidi" }.id }

        rule.waitForText("Amine Saidi")
        rule.onAllNodesWithText("Amine Saidi").onFirst().performClick()
        rule.onNodeWithText(FR.modify).performClick()
        // The amount field now shows the stored 45.5, so it is found by that text and cleared
        // before 60 is typed.
        rule.onNodeWithText("45.5").performTextClearance()
        rule.onNodeWithText(FR.amount).performTextInput("60")
        rule.onNodeWithText(FR.save).performClick()
        rule.waitFor { donations.getById(id)?.amount == 60.0 }

        rule.onAllNodesWithText("Amine Saidi").onFirst().performClick()
        rule.onNodeWithText(FR.deleteDonation).performClick()
        rule.waitFor { donations.getById(id) == null }
    }

    @Test
    fun listsAChosenMonthAndMarksDonationsDeposited() {
        val d = donor("Hind", "Mansour")
        val a = donation(d, "Hind Mansour", 30.0, dateOf(2030, 3, 4))
        val b = donation(d, "Hind Mansour", 40.0, dateOf(2030, 3, 9), PaymentMethod.CHECK)
        donation(d, "Hind Mansour", 99.0, dateOf(2030, 4, 9))
        rule.show(Screen.Donations)
        // The ▶ button is clicked once per year from the current year to 2030. Then the month menu
        // moves from the current month to index 2, the month of the 30 and 40 donations; the 99
        // donation, dated one month later, must not be listed.
        repeat(2030 - Calendar.getInstance().get(Calendar.YEAR)) { rule.onNodeWithText("▶").performClick() }
        pick(FR.monthNames[Calendar.getInstance().get(Calendar.MONTH)], FR.monthNames[2])
        // Amounts are shown in the French format, with a comma and the euro sign.
        rule.waitForText("40,00 €")
        rule.onAllNodesWithText("99,00 €").assertCountEquals(0)

        rule.onAllNodesWithText(FR.markDeposited).onFirst().performClick() // row button of the latest: the cheque
        rule.waitFor { donations.getById(b)?.isDeposited == true }
        rule.onAllNodesWithText("Hind Mansour").onLast().performClick() // details of the cash donation
        rule.onAllNodesWithText(FR.markDeposited).onLast().performClick()
        rule.waitFor { donations.getById(a)?.isDeposited == true }
    }

    @Test
    fun fiscalReceiptOffersOnboardingThenTheSignatureChoice() {
        val d = donor("Walid", "Cherif")
        val now = System.currentTimeMillis()
        val first = donation(d, "Walid Cherif", 150.0, now, PaymentMethod.TRANSFER, fiscal = true)
        rule.show(Screen.Donations)
        rule.waitForText("Walid Cherif")
        rule.onNodeWithText("Walid Cherif").performClick()
        rule.onNodeWithText(FR.generateReceipt).performClick()
        rule.onNodeWithText(FR.signatureOnboardingLater).performClick() // no signature yet: unsigned receipt
        rule.waitFor(30_000) { donations.getById(first)?.fiscalReceiptDate != null }
        // Choosing later still sets signatureOnboardingShown in the settings.
        assertTrue(runBlocking { TestEnv.get<SettingsRepository>().getSettings().signatureOnboardingShown })

        // A 4 by 4 PNG on disk is enough to register a signature stamp for the second receipt.
        val png = File.createTempFile("signature", ".png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        runBlocking { TestEnv.get<SignatureStampRepository>().insert("Trésorier", SignatureStampType.SIGNATURE, png.path) }
        val second = donation(d, "Walid Cherif", 75.0, now, PaymentMethod.TRANSFER, fiscal = true)
        val month = FR.monthNames[Calendar.getInstance().get(Calendar.MONTH)]
        // Adding 1 modulo 12 wraps December to January, so the away month always exists.
        pick(month, FR.monthNames[(Calendar.getInstance().get(Calendar.MONTH) + 1) % 12]) // reload: away and back
        pick(FR.monthNames[(Calendar.getInstance().get(Calendar.MONTH) + 1) % 12], month)
        rule.waitForText("75,00 €")
        rule.onNodeWithText("75,00 €").performClick()
        rule.onNodeWithText(FR.generateReceipt).performClick()
        rule.onNodeWithText("Trésorier").assertExists() // the stored signature is offered first
        rule.onNodeWithText(FR.generateConfirmAction).performClick()
        // The signed receipt is dated once it is generated, and the output section appears.
        rule.waitFor(30_000) { donations.getById(second)?.fiscalReceiptDate != null }
        rule.waitForText(FR.pdfOutputSection)
    }

    @Test
    fun createsMarksReceivedAndStopsARecurringDonation() {
        donor("Fatima", "Rahmani")
        rule.show(Screen.Donations)
        rule.onNodeWithText(FR.newRecurringDonation).performClick()
        rule.onNodeWithText(FR.monthlyAmount).performTextInput("25")
        rule.onNodeWithText(FR.save).performClick()
        // As with single donations, saving a recurring donation without a donor is refused.
        rule.onAllNodesWithText(FR.donorRequired).onLast().assertExists()
        pick("—", "Fatima Rahmani")
        rule.onNodeWithText(FR.save).performClick()
        val recurring = TestEnv.get<RecurringDonationRepository>()
        rule.waitFor { recurring.getAll().any { it.donorName == "Fatima Rahmani" } }
        val rd = runBlocking { recurring.getAll().single { it.donorName == "Fatima Rahmani" } }

        rule.waitForText(FR.markReceived)
        rule.onNodeWithText(FR.markReceived).performClick()
        // Marking received records exactly one payment for this recurring donation. Stopping it
        // sets isActive to false and moves it under the stopped items.
        rule.waitFor { recurring.getPaymentsFor(rd.id).size == 1 }
        rule.onNodeWithText(FR.stop).performClick()
        rule.waitFor { recurring.getAll().single { it.id == rd.id }.isActive.not() }
        rule.waitForText(FR.stoppedItems)
    }

    @Test
    fun deletingADonationOfALockedYearShowsTheRefusal() {
        val d = donor("Youssef", "Alaoui")
        val id = donation(d, "Youssef Alaoui", 20.0, dateOf(2021, 6, 1))
        runBlocking {
            val years = TestEnv.get<FiscalYearRepository>()
            // Closing and then locking 2021 puts the donation's year under lock.
            years.closeYear(2021, dateOf(2021, 12, 31), 0.0)
            years.lockYear(2021)
        }
        val host = rule.show(Screen.Donations)
        host.prefill[0].value = id // the search opens the donation
        rule.waitForText(FR.deleteDonation)
        rule.onNodeWithText(FR.deleteDonation).performClick()
        rule.waitForText("verrouillé")
        // The refusal mentions the lock, and the donation is left untouched at 20.
        assertEquals(20.0, runBlocking { donations.getById(id)!!.amount }, 0.001)
    }
}
