/*
 * Drives the goods-sales screen end to end in one test, finding fields by the FR strings and
 * checking GoodsSaleRepository after each action. It enters two sales of 3 and 2 items at "12,5"
 * (a decimal comma), edits one, and shows that a sale with no item cannot be saved. It then marks
 * a sale deposited, deletes one, exports and resets, waiting at each step for the repository to
 * change.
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
import repository.GoodsSaleRepository
import testsupport.TestEnv
import unnamed.Screen

class GoodsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun entersTwoSalesRefusesAnEmptyItemMarksDepositedDeletesExportsAndResets() {
        TestEnv.start()
        val repo = TestEnv.get<GoodsSaleRepository>()
        rule.hostScreen(Screen.Goods)
        for ((item, qty) in listOf("GdsCoran" to "3", "GdsTapis" to "2")) {
            rule.onNodeWithText(FR.newSale).performClick()
            rule.onNodeWithText(FR.item).performTextInput(item)
            // Cleared first so the typed digits replace whatever the quantity field already holds.
            rule.onNodeWithText(FR.quantity).performTextClearance()
            rule.onNodeWithText(FR.quantity).performTextInput(qty)
            rule.onNodeWithText(FR.unitPrice).performTextInput("12,5")
            rule.onNodeWithText(FR.save).performClick()
            rule.until { rule.onAllNodesWithText(item, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        // The total is quantity × unit price.
        assertEquals(listOf(25.0, 37.5), runBlocking { repo.getAll() }.map { it.totalAmount }.sorted())
        // Edit one: 4 pieces, the total follows.
        rule.onAllNodesWithText(FR.modify)[0].performClick()
        // Both sales have unit price 12.5, so whichever card is first, 4 pieces give 4 × 12.5 =
        // 50.0.
        rule.onNodeWithText(FR.quantity).performTextClearance()
        rule.onNodeWithText(FR.quantity).performTextInput("4")
        rule.onNodeWithText(FR.save).performClick()
        rule.until { runBlocking { repo.getAll() }.any { it.totalAmount == 50.0 } }
        rule.onNodeWithText(FR.newSale).performClick()
        rule.onNodeWithText(FR.unitPrice).performTextInput("5")
        // Only the unit price is filled; an empty item alone keeps save disabled.
        rule.onNodeWithText(FR.save).assertIsNotEnabled()
        rule.onNodeWithText(FR.cancel).performClick()
        rule.onAllNodesWithText(FR.markDeposited)[0].performClick()
        rule.until { runBlocking { repo.getAll() }.count { it.isDeposited } == 1 }
        // One click with no confirmation removes a sale, taking the count from 2 to 1.
        rule.onAllNodesWithText(FR.delete)[0].performClick()
        rule.until { runBlocking { repo.getAll() }.size == 1 }
        rule.onNodeWithText(FR.exportExcel).performClick()
        rule.onNodeWithText(FR.validate).performClick()
        rule.until { rule.onAllNodesWithText(FR.exportSuccess).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(FR.resetButton).performClick()
        rule.onNodeWithText(FR.resetConfirmButton).performClick()
        rule.until { runBlocking { repo.getAll() }.isEmpty() }
    }
}
