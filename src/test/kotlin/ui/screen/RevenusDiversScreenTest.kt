/*
 * Walks the miscellaneous-revenue screen through its whole cycle in one test and reads
 * RevenusDiversRepository after each action. The test enters two revenues and has one dated in
 * locked 2019 refused. It then edits, marks deposited, deletes, exports and resets everything.
 * lockYear2019 is shared with the bequest test in the same package: it closes, then locks 2019.
 */
package ui.screen

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import repository.FiscalYearRepository
import repository.RevenusDiversRepository
import testsupport.TestEnv
import unnamed.Screen

class RevenusDiversScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun entersTwoRevenusRefusesALockedYearDeletesExportsAndResets() {
        TestEnv.start()
        val repo = TestEnv.get<RevenusDiversRepository>()
        lockYear2019()
        rule.hostScreen(Screen.RevenusDivers)
        for (amount in listOf("300", "45")) {
            rule.onNodeWithText(FR.newRevenuDivers).performClick()
            rule.onNodeWithText(FR.amount).performTextInput(amount)
            // Only the clickable node with the category label is chosen, skipping other nodes that
            // show the same text.
            rule.onNode(hasText(FR.revenuCatLocation) and hasClickAction()).performScrollTo().performClick()
            rule.onNodeWithText(FR.save).performClick()
            // Each save is awaited before the next form opens, so both amounts are stored.
            rule.until { runBlocking { repo.getAll() }.any { it.amount == amount.toDouble() } }
        }
        assertEquals(2, runBlocking { repo.getAll() }.size)
        // Mistake: a date in the locked year 2019; the refusal is shown, nothing is stored.
        rule.onNodeWithText(FR.newRevenuDivers).performClick()
        rule.onNodeWithText(FR.amount).performTextInput("9")
        rule.onNodeWithText(FR.date).performTextClearance()
        rule.onNodeWithText(FR.date).performTextInput("15/03/2019")
        rule.onNodeWithText(FR.save).performClick()
        // The locked-year refusal arrives as an error dialog, and the count stays at 2.
        rule.until { rule.onAllNodesWithText(FR.errorTitle).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, runBlocking { repo.getAll() }.size)
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText(FR.cancel).performClick()
        // Edits the first row shown, whichever of the two it is, and waits for 310 to be stored.
        rule.onAllNodesWithText(FR.modify)[0].performClick()
        rule.onNodeWithText(FR.amount).performTextClearance()
        rule.onNodeWithText(FR.amount).performTextInput("310")
        rule.onNodeWithText(FR.save).performClick()
        rule.until { runBlocking { repo.getAll() }.any { it.amount == 310.0 } }
        rule.onAllNodesWithText(FR.markDeposited)[0].performClick()
        // Waits until exactly one revenue is marked deposited.
        rule.until { runBlocking { repo.getAll() }.count { it.isDeposited } == 1 }
        rule.onAllNodesWithText(FR.deleteRevenuDivers)[0].performClick()
        rule.until { runBlocking { repo.getAll() }.size == 1 }
        rule.onNodeWithText(FR.exportExcel).performClick()
        // The export asks for confirmation before writing the file.
        rule.onNodeWithText(FR.validate).performClick()
        rule.until { rule.onAllNodesWithText(FR.exportSuccess).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(FR.resetButton).performClick()
        // Confirming the reset removes every remaining revenue.
        rule.onNodeWithText(FR.resetConfirmButton).performClick()
        rule.until { runBlocking { repo.getAll() }.isEmpty() }
    }
}

/** Closes and locks 2019, the year the tests' "harmless mistakes" fall in. */
fun lockYear2019() = runBlocking {
    val fy = TestEnv.get<FiscalYearRepository>()
    // Closing comes first because lockYear refuses a year that has not been closed.
    fy.closeYear(2019, 0L, 0.0)
    fy.lockYear(2019)
}
