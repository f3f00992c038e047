package ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import repository.ServiceRepository
import testsupport.TestEnv
import unnamed.Screen

class ServicesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun entersTwoServicesRefusesAnEmptyClientMarksDepositedDeletesExportsAndResets() {
        TestEnv.start()
        val repo = TestEnv.get<ServiceRepository>()
        rule.setContent { IncomeScreensHost(Screen.Services) }
        for ((client, amount) in listOf("SrvAlpha" to "40", "SrvBeta" to "25,5")) {
            rule.onNodeWithText(FR.newService).performClick()
            rule.onNodeWithText(FR.client).performTextInput(client)
            rule.onNodeWithText(FR.description).performTextInput("Cours")
            rule.onNodeWithText(FR.amount).performTextInput(amount)
            rule.onNodeWithText(FR.save).performClick()
            rule.waitUntil(5000) { rule.onAllNodesWithText(client, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        val mine = runBlocking { repo.getAll() }.filter { it.clientName.startsWith("Srv") }
        assertEquals(listOf(25.5, 40.0), mine.map { it.amount }.sorted())
        // Mistake: the client emptied, the form refuses to save.
        rule.onNodeWithText(FR.newService).performClick()
        rule.onNodeWithText(FR.description).performTextInput("Sans client")
        rule.onNodeWithText(FR.amount).performTextInput("10")
        rule.onNodeWithText(FR.save).assertIsNotEnabled()
        rule.onNodeWithText(FR.cancel).performClick()
        // Mark deposited, then delete.
        rule.onAllNodesWithText(FR.markDeposited)[0].performClick()
        rule.waitUntil(5000) { runBlocking { repo.getAll() }.count { it.isDeposited } == 1 }
        rule.onAllNodesWithText(FR.delete)[0].performClick()
        rule.waitUntil(5000) { runBlocking { repo.getAll() }.count { it.clientName.startsWith("Srv") } == 1 }
        rule.onNodeWithText(FR.exportExcel).performClick()
        rule.onNodeWithText(FR.validate).performClick()
        rule.waitUntil(10000) { rule.onAllNodesWithText(FR.exportSuccess).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(FR.resetButton).performClick()
        rule.onNodeWithText(FR.resetConfirmButton).performClick()
        rule.waitUntil(5000) { runBlocking { repo.getAll() }.isEmpty() }
    }
}
