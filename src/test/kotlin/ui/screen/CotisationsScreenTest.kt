/*
 * Exercises the cotisations screen end to end and checks that cotisations credit per-period
 * virtual accounts. The first test enters two cotisations through the form, then filters, edits,
 * marks deposited, deletes, exports and resets, reading CotisationRepository and
 * CotisantRepository after each step. The second test calls the repositories directly to see an
 * edit move the credit from one period's account to another. Labels come from the FR strings, so
 * the tests follow their wording.
 */
package ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import model.Cotisation
import model.VirtualAccountType
import repository.CotisantRepository
import repository.VirtualAccountRepository
import repository.CotisationRepository
import testsupport.TestEnv
import unnamed.Screen

class CotisationsScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The match is on a substring, since rows join a name to other text such as the period.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun entersTwoCotisationsListsThemByPeriodAndMemberSelectsMarksDepositedDeletesExportsAndResets() {
        TestEnv.start()
        val repo = TestEnv.get<CotisationRepository>()
        val members = TestEnv.get<CotisantRepository>()
        rule.hostScreen(Screen.Cotisations)
        for ((name, period) in listOf("Amrani" to "2024", "Bensaid" to "2025")) {
            rule.onNodeWithText(FR.newCotisation).performClick()
            rule.onNodeWithText(FR.firstName).performTextInput("Nadia")
            rule.onNodeWithText(FR.lastName).performTextInput(name)
            rule.onNodeWithText(FR.amount).performTextInput("30")
            // Two nodes carry the period label, the list's filter and the form field. Index 1 is
            // the form field, which is cleared first so that only the typed period remains.
            rule.onAllNodesWithText(FR.period)[1].performTextClearance()
            rule.onAllNodesWithText(FR.period)[1].performTextInput(period)
            rule.onNodeWithText(FR.save).performClick()
            rule.until { shows("Nadia $name") }
        }
        // Each name became a member through findOrCreate.
        assertEquals(setOf("Nadia Amrani", "Nadia Bensaid"), runBlocking { members.getAll() }.map { it.displayName }.toSet())
        // Mistake: no name at all, the form refuses to save.
        rule.onNodeWithText(FR.newCotisation).performClick()
        rule.onNodeWithText(FR.amount).performTextInput("30")
        rule.onNodeWithText(FR.save).assertIsNotEnabled()
        rule.onNodeWithText(FR.cancel).performClick()
        // By period: only 2025.
        rule.onNodeWithText(FR.period).performTextInput("2025")
        rule.until { !shows("Nadia Amrani —") }
        // By member: the member's own cotisations.
        rule.onNodeWithText(FR.cotisationsByMemberView).performClick()
        rule.onNodeWithText("Nadia Amrani", substring = true).performClick()
        rule.until { shows("Nadia Amrani — 2024") }
        // Select it, mark it deposited, then delete it.
        rule.onNodeWithText("Nadia Amrani — 2024", substring = true).performClick()
        rule.onNodeWithText(FR.modify).performClick()
        rule.onNodeWithText(FR.amount).performTextClearance()
        rule.onNodeWithText(FR.amount).performTextInput("35")
        rule.onNodeWithText(FR.save).performClick()
        // The edit rewrites the amount from 30 to 35, and the new amount is then seen in storage.
        rule.until { runBlocking { repo.getAll() }.any { it.amount == 35.0 } }
        rule.onNodeWithText(FR.markDeposited).performClick()
        rule.until { runBlocking { repo.getAll() }.count { it.isDeposited } == 1 }
        rule.onNodeWithText(FR.delete).performClick()
        // Deleting the edited cotisation leaves only the 2025 one.
        rule.until { runBlocking { repo.getAll() }.size == 1 }
        rule.onNodeWithText(FR.exportExcel).performClick()
        rule.onNodeWithText(FR.validate).performClick()
        rule.until { shows(FR.exportSuccess) }
        // Reset both: the cotisations, then the members left without one.
        rule.onNodeWithText(FR.resetButton).performClick()
        rule.onNodeWithText(FR.resetTargetBoth).performClick()
        rule.onNodeWithText(FR.resetConfirmButton).performClick()
        rule.until { runBlocking { repo.getAll().isEmpty() && members.getAll().isEmpty() } }
    }

    @Test
    fun aCotisationCreditsItsPeriodsAccountAndAnEditMovesTheCredit() = runBlocking<Unit> {
        TestEnv.start()
        val repo = TestEnv.get<CotisationRepository>()
        val vaRepo = TestEnv.get<VirtualAccountRepository>()
        val id = repo.insert(Cotisation(firstName = "Yacine", lastName = "Kaci", amount = 50.0, period = "2031", date = 1_718_000_000_000L))
        // A cotisation for period 2031 is credited to the account named after that period.
        assertEquals(mapOf(id to "Cotisations 2031"), vaRepo.getAccountNamesBySourceIds("COTISATION", listOf(id)))
        repo.update(repo.getAll().single { it.id == id }.copy(period = "2032", amount = 60.0))
        assertEquals(mapOf(id to "Cotisations 2032"), vaRepo.getAccountNamesBySourceIds("COTISATION", listOf(id)))
        // After the edit to 2032 with amount 60, the 2031 account falls back to 0 and the 2032
        // account holds the full 60, not the 10 difference.
        val accounts = vaRepo.getByType(VirtualAccountType.COTISATION).associate { it.name to vaRepo.getBalance(it.id) }
        assertEquals(0.0, accounts["Cotisations 2031"]!!, 0.001)
        assertEquals(60.0, accounts["Cotisations 2032"]!!, 0.001)
        // Removes the cotisation and then the members left without one, since the class has no
        // cleaning @Before step.
        repo.delete(id)
        TestEnv.get<CotisantRepository>().deleteOrphans()
    }
}
