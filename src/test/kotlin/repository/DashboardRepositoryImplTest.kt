/*
 * Checks that DashboardRepository's figures and alerts follow changes made through the other
 * repositories. Each figure is compared as a change from a baseline read at the start, so existing
 * data in the test environment does not affect the result. The foreign funding test restores the
 * settings and removes its donation in a finally block, whatever the assertions do.
 */
package repository

import kotlinx.coroutines.runBlocking
import model.AlertType
import model.Donation
import model.DonationCategory
import model.DonationPledge
import model.Donor
import model.PaymentMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import testsupport.TestEnv

class DashboardRepositoryImplTest {
    private val dashboard get() = TestEnv.get<DashboardRepository>()
    private val donations get() = TestEnv.get<DonationRepository>()

    @Before fun start() = TestEnv.start()

    /**
     * The gifts are dated now, so they count toward this month's and this year's totals.
     */
    private fun gift(amount: Double, method: PaymentMethod, fiscal: Boolean = false, foreign: Boolean = false) = Donation(
        donorName = "Anonyme", isAnonymous = true, amount = amount, date = System.currentTimeMillis(), paymentMethod = method,
        category = DonationCategory.GENERAL, wantsFiscalReceipt = fiscal, isForeignOrigin = foreign)

    @Test
    fun figuresFollowDonationsDepositsReceiptsAndPledges() = runBlocking {
        // Baseline against which every later figure is compared.
        val before = dashboard.getStats()
        val donors = TestEnv.get<DonorRepository>()
        val donor = donors.insert(Donor(firstName = "Reçu", lastName = "Attendu", wantsFiscalReceipt = true))
        // 100 in cash with a fiscal receipt, linked to a donor who wants one. It adds to cash
        // awaiting deposit and to pending receipts.
        val cash = donations.insert(gift(100.0, PaymentMethod.CASH, fiscal = true).copy(donorId = donor))
        donations.insert(gift(30.0, PaymentMethod.TRANSFER))
        // Due in 30 days, at 86 400 000 ms per day, so the pledge is still pending.
        TestEnv.get<PledgeRepository>().insert(DonationPledge(donorName = "P", amount = 70.0, expectedDate = System.currentTimeMillis() + 86_400_000L * 30))
        val after = dashboard.getStats()
        // 100 + 30 = 130, counted for both the month and the year.
        assertEquals(before.totalDonationsThisMonth + 130.0, after.totalDonationsThisMonth, 0.001)
        assertEquals(before.totalDonationsThisYear + 130.0, after.totalDonationsThisYear, 0.001)
        assertEquals(before.cashToDeposit + 100.0, after.cashToDeposit, 0.001) // only cash and cheques wait for the bank
        assertEquals(before.pendingFiscalReceipts + 1, after.pendingFiscalReceipts)
        assertTrue(donor in donors.getWithPendingFiscalReceipt().map { it.id })
        assertEquals(before.pendingPledgesAmount + 70.0, after.pendingPledgesAmount, 0.001)
        // Both gifts add their 130 to the virtual account balances; the pledge adds nothing.
        assertEquals(before.totalVirtualAccountsBalance + 130.0, after.totalVirtualAccountsBalance, 0.001)
        assertTrue(after.alerts.any { it.type == AlertType.CASH_NOT_DEPOSITED })

        // Depositing the cash and marking its receipt as generated should bring both figures back
        // to the baseline.
        donations.markDeposited(cash, System.currentTimeMillis())
        donations.markFiscalReceiptGenerated(cash)
        val deposited = dashboard.getStats()
        assertEquals(before.cashToDeposit, deposited.cashToDeposit, 0.001)
        assertEquals(before.pendingFiscalReceipts, deposited.pendingFiscalReceipts)
        assertFalse(donor in donors.getWithPendingFiscalReceipt().map { it.id })
    }

    @Test
    fun foreignFundingAlertsStopOnceDeclaredOrCertified() = runBlocking {
        val settings = TestEnv.get<SettingsRepository>()
        val saved = settings.getSettings()
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        val id = donations.insert(gift(60_000.0, PaymentMethod.TRANSFER, foreign = true))
        try {
            val types = dashboard.getStats().alerts.map { it.type }
            assertTrue(AlertType.FOREIGN_DONATIONS_THRESHOLD in types)
            assertTrue(AlertType.CAC_THRESHOLD_FOREIGN in types)

            // Declaring the current year and setting a certification date should silence both
            // alerts.
            settings.saveSettings(saved.copy(declaredForeignFundingYears = saved.declaredForeignFundingYears + year,
                commissaireAuxComptesCertifiedAt = System.currentTimeMillis()))
            val silenced = dashboard.getStats().alerts.map { it.type }
            assertFalse(AlertType.FOREIGN_DONATIONS_THRESHOLD in silenced)
            assertFalse(AlertType.CAC_THRESHOLD_FOREIGN in silenced)
        } finally {
            // Cleanup runs even if an assertion fails, so later tests see the original settings
            // and no leftover donation.
            donations.delete(id)
            settings.saveSettings(saved)
        }
    }
}
