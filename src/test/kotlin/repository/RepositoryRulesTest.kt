/*
 * Checks accounting rules kept by the repositories: balanced journal entries, deposit tracking,
 * weighted splits over virtual accounts, reversal on delete and the lock on a fiscal year. Each
 * test builds its data through the repositories that TestEnv hands out, then reads the results
 * back through the same or other repositories. start() runs TestEnv.start() before every test, so
 * the getters below are only valid after it has run.
 */
package repository

import java.util.Calendar
import kotlinx.coroutines.runBlocking
import model.Donation
import model.DonationCategory
import model.GlobalExpense
import model.GlobalExpenseCategory
import model.Immobilisation
import model.PaymentMethod
import model.RevenuDivers
import model.VirtualAccountType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import testsupport.TestEnv

class RepositoryRulesTest {
    /**
     * Custom getters, not stored values, so every access asks TestEnv again and always gets the
     * instance set up by the latest start().
     */
    private val donations get() = TestEnv.get<DonationRepository>()
    private val accounting get() = TestEnv.get<AccountingRepository>()
    private val va get() = TestEnv.get<VirtualAccountRepository>()

    @Before fun start() = TestEnv.start()

    /**
     * Calendar months are zero-based, hence month - 1. clear() zeroes the seconds and
     * milliseconds, so the same date always gives the same timestamp at 12:00 local time.
     */
    private fun dateOf(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, 12, 0) }.timeInMillis

    /**
     * The key is used as both code and name, so each test gets its own project account that no
     * other test debits.
     */
    private suspend fun newAccount(key: String) = va.getOrCreate(VirtualAccountType.PROJECT, key, key)

    @Test
    fun donationWritesBalancedEntryAndCountsUntilDeposited() = runBlocking {
        val bank = TestEnv.get<BankAccountRepository>()
        val revenus = TestEnv.get<RevenusDiversRepository>()
        // Both totals are read first because other rows may already exist, and only the deltas are
        // checked.
        val before = donations.sumCashToDeposit()
        val undepositedBefore = bank.computeUndepositedTotal()
        val d = Donation(donorName = "Anonyme", isAnonymous = true, amount = 100.0, date = dateOf(2030, 3, 5),
            paymentMethod = PaymentMethod.CASH, category = DonationCategory.GENERAL)
        val cashId = donations.insert(d)
        // Same donor and date, but 40 by cheque, so it too waits for deposit.
        val chequeId = donations.insert(d.copy(amount = 40.0, paymentMethod = PaymentMethod.CHECK))
        revenus.insert(RevenuDivers(amount = 50.0, date = dateOf(2030, 3, 6)))

        // The entry is found by its piece reference, built as "DONATION:" plus the donation id.
        val entry = accounting.getEntries().single { it.pieceRef == "DONATION:$cashId" }
        val lines = accounting.getLines(entry.id)
        // Debits must equal credits, and the total debit must equal the donation amount of 100.
        assertEquals(lines.sumOf { it.debit }, lines.sumOf { it.credit }, 0.001)
        assertEquals(100.0, lines.sumOf { it.debit }, 0.001)

        // The list and the sum of donations to deposit agree (cash and cheques).
        assertEquals(before + 140.0, donations.sumCashToDeposit(), 0.001)
        // The intersection ignores other tests' rows and checks only that both new ids are listed.
        assertEquals(setOf(cashId, chequeId), donations.getCashToDeposit().map { it.id }.toSet() intersect setOf(cashId, chequeId))
        // Undeposited cash of revenus divers counts beside the donations.
        assertEquals(undepositedBefore + 190.0, bank.computeUndepositedTotal(), 0.001)

        // Once the cash gift is deposited only the 40 cheque still counts, so the total drops from
        // before + 140 to before + 40.
        donations.markDeposited(cashId, dateOf(2030, 3, 10))
        assertEquals(before + 40.0, donations.sumCashToDeposit(), 0.001)
    }

    @Test
    fun expenseAllocationsSplitAndDebitEachAccount() = runBlocking {
        val expenses = TestEnv.get<GlobalExpenseRepository>()
        val a = newAccount("ALLOC_A"); val b = newAccount("ALLOC_B")
        // The allocation figures are weights, not amounts. 30 and 90 sum to 120, so 1000 splits
        // into 1000 × 30/120 = 250 and 1000 × 90/120 = 750.
        val id = expenses.insert(GlobalExpense(label = "Chauffage", amount = 1000.0, date = dateOf(2030, 4, 2),
            category = GlobalExpenseCategory.UTILITIES), listOf(a.id to 30.0, b.id to 90.0))
        val allocs = expenses.getAllWithAllocations().single { it.first.id == id }.second
        assertEquals(listOf(250.0, 750.0), allocs.sortedBy { it.amount }.map { it.amount })
        // Each allocation debits its account, leaving a negative balance equal to its share.
        assertEquals(-250.0, va.getBalance(a.id), 0.001)
        assertEquals(-750.0, va.getBalance(b.id), 0.001)
    }

    @Test
    fun immobilisationPaidNowIsDebitedPerAllocationAndReversedOnDelete() = runBlocking {
        val immos = TestEnv.get<ImmobilisationRepository>()
        val a = newAccount("IMMO_A"); val b = newAccount("IMMO_B")
        val id = immos.insert(Immobilisation(label = "Chaudière", amount = 1200.0, acquisitionDate = dateOf(2030, 5, 1),
            dureeAnnees = 10), listOf(a.id to 50.0, b.id to 50.0), paidNow = true)
        assertNotEquals(0L, immos.getById(id)!!.createdAt)
        assertEquals(listOf(600.0, 600.0), immos.getAllPayments().filter { it.immobilisationId == id }.map { it.amount })
        assertEquals(-600.0, va.getBalance(a.id), 0.001)
        // Deleting the immobilisation must reverse both debits, bringing each balance back to
        // zero.
        immos.delete(id)
        assertEquals(0.0, va.getBalance(a.id), 0.001)
        assertEquals(0.0, va.getBalance(b.id), 0.001)
    }

    @Test
    fun lockedFiscalYearRefusesNewEntries() = runBlocking {
        val years = TestEnv.get<FiscalYearRepository>()
        // A year must be closed before it is locked. The closing amount given here is zero.
        years.closeYear(2020, dateOf(2020, 12, 31), 0.0)
        years.lockYear(2020)
        try {
            donations.insert(Donation(donorName = "Anonyme", isAnonymous = true, amount = 10.0, date = dateOf(2020, 6, 1),
                paymentMethod = PaymentMethod.CASH, category = DonationCategory.GENERAL))
            fail("a donation in a locked year must be refused")
        } catch (e: IllegalStateException) {
            // The refusal comes as an IllegalStateException whose message contains "verrouillé".
            assertTrue(e.message!!.contains("verrouillé"))
        }
        // Nothing must be stored for the refused donation.
        assertTrue(donations.getByYear(2020).isEmpty())
    }
}
