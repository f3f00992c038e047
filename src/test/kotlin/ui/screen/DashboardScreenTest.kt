/*
 * Exercises the dashboard: the revenue figures it displays, the account card that links to the
 * treasury, the alerts, marking an expected recurring donation received, and the report PDFs. Each
 * test starts TestEnv before running. rule.show hosts the screen and returns a host whose state
 * the navigation test reads. year and month are fixed when the class is built, with month made
 * 1-based.
 */
package ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.Donation
import model.DonationCategory
import model.DonationPledge
import model.Donor
import model.PaymentMethod
import model.RecurringDonation
import model.VirtualAccountType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.DashboardRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.PledgeRepository
import repository.RecurringDonationRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import ui.component.formatAmount
import unnamed.Screen
import java.io.File
import java.util.Calendar

class DashboardScreenTest {
    @get:Rule val rule = createComposeRule()
    private val year = Calendar.getInstance().get(Calendar.YEAR)
    private val month = Calendar.getInstance().get(Calendar.MONTH) + 1

    @Before fun start() = TestEnv.start()

    /**
     * Takes the first match and scrolls to it, since the target may sit below the visible area or
     * share its text with another node.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    @Test
    fun showsTheFiguresAndTogglesMonthAndYear() {
        runBlocking {
            TestEnv.get<DonationRepository>().insert(Donation(donorName = "Anonyme", isAnonymous = true, amount = 1234.56,
                date = System.currentTimeMillis(), paymentMethod = PaymentMethod.CASH, category = DonationCategory.GENERAL))
        }
        // Stats are read after the insert, so the expected figures include the 1234.56 donation;
        // the test compares the formatted text, not the raw numbers.
        val stats = runBlocking { TestEnv.get<DashboardRepository>().getStats() }
        rule.show(Screen.Dashboard)
        rule.waitForText(formatAmount(stats.totalDonationsThisMonth))
        rule.onNodeWithText(FR.currentMonthRevenue).assertExists()
        click(FR.thisYear)
        rule.waitForText(FR.currentYearRevenue)
        rule.onAllNodesWithText(formatAmount(stats.totalDonationsThisYear)).onFirst().assertExists()
    }

    @Test
    fun anAccountCardOpensTheTreasuryOnThatAccount() {
        val id = runBlocking {
            val va = TestEnv.get<VirtualAccountRepository>()
            va.getOrCreate(VirtualAccountType.COLLECTION, "D_CARD", "Carte collecte test").also {
                va.credit(it.id, 40.0, "TEST", 500, "Collecte", System.currentTimeMillis())
            }.id
        }
        val host = rule.show(Screen.Dashboard)
        rule.waitForText("Carte collecte test")
        click("Carte collecte test")
        rule.waitForText(FR.treasuryTitle)
        assertEquals(Screen.Treasury, host.screen.value)
        // Clicking the card switches the host to the treasury screen and passes along the id of
        // the clicked account.
        assertEquals(id, host.treasuryAccountId.value)
        rule.until { rule.onAllNodesWithText("Carte collecte test").fetchSemanticsNodes().size == 2 } // the filter chip and the account
    }

    @Test
    fun listsTheAlerts() {
        runBlocking {
            // An expected date one day (86_400_000 ms) in the past makes the pledge overdue.
            TestEnv.get<PledgeRepository>().insert(DonationPledge(donorName = "Retard", amount = 5.0, expectedDate = System.currentTimeMillis() - 86_400_000L))
        }
        rule.show(Screen.Dashboard)
        rule.waitForText("promesse(s) de don en retard")
    }

    @Test
    fun marksAnExpectedRecurringDonationReceived() {
        val recurring = TestEnv.get<RecurringDonationRepository>()
        val id = runBlocking {
            val donorId = TestEnv.get<DonorRepository>().insert(Donor(firstName = "Mensuel", lastName = "Tableau"))
            // Starting in the current year and month makes the donation due now, so it is listed
            // as expected.
            recurring.insert(RecurringDonation(donorId = donorId, donorName = "Mensuel Tableau", amount = 15.0, startYear = year, startMonth = month))
        }
        rule.show(Screen.Dashboard)
        rule.waitForText("Mensuel Tableau")
        click(FR.markAsReceived)
        rule.waitFor { recurring.getPaymentsFor(id).size == 1 }
        // Marking it received records one payment tied to a new donation of the monthly 15, after
        // which the donor leaves the expected list.
        val donation = runBlocking { TestEnv.get<DonationRepository>().getById(recurring.getPaymentsFor(id).single().donationId)!! }
        assertEquals(15.0, donation.amount, 0.001)
        rule.until { rule.onAllNodesWithText("Mensuel Tableau").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun writesTheMonthlyReportAndTheAnnualPackageAndSaysWhere() {
        val folder = File(TestEnv.home, "Amanah Compta/PDF")
        rule.show(Screen.Dashboard)
        click("${FR.monthlyReportLabel} ${FR.monthNames[month - 1]} $year")
        // The monthly file name uses a four-digit year and a two-digit month, so month 3 gives 03.
        // The wait is raised to 30 s here, and to 60 s for the annual package.
        rule.until(30_000) { File(folder, "bilan-%04d-%02d.pdf".format(year, month)).exists() }
        // Once the report is written, the screen shows the path of the output folder.
        rule.waitForText(folder.path)
        click("${FR.annualReportLabel} $year")
        rule.until(60_000) { File(folder, "compte-de-resultat-$year.pdf").exists() }
    }
}
