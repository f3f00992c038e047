/*
 * Checks the FEC export and the reset service against fiscal-year state. The FEC file is written
 * only once a year is closed and then locked, as 18 tab-separated columns with CRLF line ends.
 * Resets by year remove only rows dated in that year and are refused for a locked year. Each test
 * uses a year that no other test here uses, so counts are not disturbed by other data.
 */
package service

import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import model.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import repository.*
import testsupport.TestEnv

class FecResetTest {
    /**
     * The type comes from the call site, which lets the long constructors below take g() for every
     * parameter.
     */
    private inline fun <reified T : Any> g(): T = TestEnv.get()
    private fun at(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m - 1, d, 12, 0) }.timeInMillis
    /**
     * One anonymous cash gift of 75 dated in year y. It returns the new donation id.
     */
    private suspend fun gift(y: Int) = g<DonationRepository>().insert(Donation(isAnonymous = true, amount = 75.0,
        date = at(y, 3, 1), paymentMethod = PaymentMethod.CASH, category = DonationCategory.GENERAL))

    @Before fun start() = TestEnv.start()

    @Test fun fecIsWrittenForALockedYearOnly() = runBlocking {
        val y = 2011
        val id = gift(y)
        val fec = FecExportServiceImpl(g(), g(), g())
        assertFalse(fec.exportFec(y))
        g<FiscalYearRepository>().closeYear(y, at(y, 12, 31), 75.0)
        // Closing alone is not enough: the export still returns false until the year is locked.
        assertFalse(fec.exportFec(y))
        g<FiscalYearRepository>().lockYear(y)
        assertTrue(fec.exportFec(y))
        // The file name is fixed zeros followed by "FEC", the year and its last day. The trailing
        // CRLF is removed before splitting, so no empty row remains.
        val rows = File(TestEnv.home, "Amanah Compta/FEC/000000000FEC${y}1231.txt").readText().removeSuffix("\r\n")
            .split("\r\n").map { it.split("\t") }
        assertEquals("JournalCode", rows[0][0])
        assertTrue(rows.all { it.size == 18 })
        // Zero-based column 8 holds the piece reference. The donation gives exactly two lines.
        val lines = rows.drop(1).filter { it[8] == "DONATION:$id" }
        assertEquals(2, lines.size)
        // Columns 11 and 12 are debit and credit with comma decimals, changed to dots before
        // parsing. They must balance.
        assertEquals(lines.sumOf { it[11].replace(',', '.').toDouble() }, lines.sumOf { it[12].replace(',', '.').toDouble() }, 0.001)
    }

    @Test fun resetByScopeAndRefusalOnALockedYear() = runBlocking {
        val y = 2044
        val va = g<VirtualAccountRepository>().getOrCreate(VirtualAccountType.DONATION, "GENERAL", "Dons").id
        g<SubventionRepository>().insert(Subvention(financeur = "Ville", montantTotal = 1000.0, dateDebut = at(y, 2, 1)))
        g<ImmobilisationRepository>().insert(Immobilisation(label = "Four", amount = 600.0, acquisitionDate = at(y, 2, 2), dureeAnnees = 5), listOf(va to 100.0))
        g<BenevolatRepository>().insert(Benevolat(date = at(y, 2, 3), description = "Ménage", heures = 4.0, tauxHoraire = 12.0))
        g<LegsRepository>().insert(LegsDonation(type = LegsType.LEGS_ESPECES, libelle = "Legs", donateurTestateur = "M. Z",
            dateReception = at(y, 2, 4), valeur = 2000.0, virtualAccountId = va))
        // This entry is dated the following year, so the year-y reset must keep it.
        g<BenevolatRepository>().insert(Benevolat(date = at(y + 1, 2, 3), description = "Cours", heures = 2.0, tauxHoraire = 12.0))
        val reset = ResetServiceImpl(g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g())
        val scope = ResetScope.ByYear(y)
        reset.resetSubventions(scope); reset.resetImmobilisations(scope); reset.resetBenevolat(scope); reset.resetLegs(scope)
        val (s, e) = scope.toRange()
        assertTrue(g<SubventionRepository>().getAll().none { it.dateDebut in s..e })
        assertTrue(g<ImmobilisationRepository>().getAll().none { it.acquisitionDate in s..e })
        assertTrue(g<LegsRepository>().getAll().none { it.dateReception in s..e })
        // Only rows after the start of year y are kept. Year y's "Ménage" is gone, leaving next
        // year's "Cours".
        assertEquals(listOf("Cours"), g<BenevolatRepository>().getAll().filter { it.date > s }.map { it.description })

        // A locked year refuses the reset; resetAll goes on with the other categories and names the refused ones.
        val old = 2012
        gift(old)
        g<FiscalYearRepository>().closeYear(old, at(old, 12, 31), 0.0)
        g<FiscalYearRepository>().lockYear(old)
        // A reset of one category in a locked year throws IllegalStateException.
        assertTrue(runCatching { reset.resetDonations(ResetScope.ByYear(old)) }.exceptionOrNull() is IllegalStateException)
        // resetAll still fails, but its message must name the refused category, "Dons".
        val msg = runCatching { reset.resetAll(ResetScope.ByYear(old)) }.exceptionOrNull()?.message ?: ""
        assertTrue(msg, "Dons" in msg)
    }
}
