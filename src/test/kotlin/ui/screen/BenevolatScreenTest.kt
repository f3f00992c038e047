/*
 * Checks volunteer contributions, valued as hours times hourly rate. Through the screen, two
 * entries are added and the yearly total follows edits and deletions. An entry dated in 2019,
 * after that year is locked, is refused. Directly on the repository, the year total counts only
 * its own year, and an entry in a locked year can be neither updated nor deleted.
 */
package ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.Benevolat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import repository.BenevolatRepository
import repository.FiscalYearRepository
import testsupport.TestEnv
import unnamed.Screen
import java.util.Calendar

class BenevolatScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * A check that does not wait, used inside until to poll.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun entersTwoContributionsTotalsTheYearRefusesALockedYearEditsAndDeletes() {
        TestEnv.start()
        lockYear2019()
        val repo = TestEnv.get<BenevolatRepository>()
        rule.hostScreen(Screen.Benevolat)
        fun enter(description: String, hours: String, rate: String, date: String? = null) {
            rule.onNodeWithText(FR.newBenevolat).performClick()
            rule.onNodeWithText(FR.benevolatDescriptionField).performTextInput(description)
            rule.onNodeWithText(FR.hoursField).performTextInput(hours)
            rule.onNodeWithText(FR.hourlyRateField).performTextInput(rate)
            if (date != null) {
                rule.onNodeWithText(FR.benevolatDateField).performTextClearance()
                rule.onNodeWithText(FR.benevolatDateField).performTextInput(date)
            }
            rule.onNodeWithText(FR.save).performClick()
        }
        // 3,5 h at 12 is 42.00 and 2 h at 15 is 30.00, giving the 72,00 € total awaited below.
        enter("BenCours", "3,5", "12")
        rule.until { shows("BenCours") }
        enter("BenMenage", "2", "15")
        rule.until { shows("BenMenage") }
        rule.until { shows("72,00 €") }
        // Mistake: dated in the locked year 2019.
        enter("BenAncien", "1", "10", "01/06/2019")
        rule.until { shows(FR.errorTitle) }
        // OK closes the error dialog and cancel closes the form, so nothing is saved for 2019.
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText(FR.cancel).performClick()
        assertEquals(2, runBlocking { repo.getAll() }.count { it.description.startsWith("Ben") })
        // Edit: 4 hours instead of 3.5, then delete the other.
        rule.onAllNodesWithText(FR.modify)[runBlocking { repo.getAll() }.indexOfFirst { it.description == "BenCours" }].performClick()
        rule.onNodeWithText(FR.hoursField).performTextClearance()
        rule.onNodeWithText(FR.hoursField).performTextInput("4")
        rule.onNodeWithText(FR.save).performClick()
        // 4 h at 12 is 48.00, so the total goes from 72 to 78.
        rule.until { shows("78,00 €") }
        rule.onAllNodesWithText(FR.delete)[runBlocking { repo.getAll() }.indexOfFirst { it.description == "BenMenage" }].performClick()
        // Removing the 30.00 entry leaves 48,00 €.
        rule.until { shows("48,00 €") && !shows("BenMenage") }
    }

    @Test
    fun theYearTotalCountsOnlyThatYearAndALockedEntryCanNeitherChangeNorGo() = runBlocking {
        TestEnv.start()
        val repo = TestEnv.get<BenevolatRepository>()
        // Month 5 is June in Calendar, and the time of day is left as the current time.
        fun day(y: Int) = Calendar.getInstance().apply { set(y, 5, 15) }.timeInMillis
        val id = repo.insert(Benevolat(date = day(2018), description = "Fête", heures = 10.0, tauxHoraire = 11.5))
        repo.insert(Benevolat(date = day(2017), description = "Autre", heures = 1.0, tauxHoraire = 100.0))
        // Only the 2018 entry counts: 10 × 11.5 = 115. The 2017 entry, worth 100, is left out.
        assertEquals(115.0, repo.getTotalValorisationForYear(2018), 0.001)
        val fy = TestEnv.get<FiscalYearRepository>()
        // The year is closed and then locked. After that, both updating, even to move the entry to
        // 2024, and deleting throw IllegalStateException, and the total stays 115.
        fy.closeYear(2018, 0L, 0.0)
        fy.lockYear(2018)
        val item = repo.getById(id)!!
        assertTrue(runCatching { repo.update(item.copy(date = day(2024))) }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { repo.delete(id) }.exceptionOrNull() is IllegalStateException)
        assertEquals(115.0, repo.getTotalValorisationForYear(2018), 0.001)
    }
}
