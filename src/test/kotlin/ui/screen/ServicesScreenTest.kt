/*
 * Drives the services screen through the Compose test rule, then checks the repository rule behind
 * it. The UI test finds controls by their FR labels, clicks and types, and after each action polls
 * ServiceRepository with until until the write shows up. Client names start with Srv so that the
 * assertions can filter out rows left by other tests, until the final reset empties the table. The
 * second test uses only the repository: a cash service counts toward the cash to deposit until it
 * is marked deposited, and a transfer is not counted.
 */
package ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import model.PaymentMethod
import model.ServiceItem
import repository.ServiceRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen

class ServicesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun entersTwoServicesRefusesAnEmptyClientMarksDepositedDeletesExportsAndResets() {
        TestEnv.start()
        val repo = TestEnv.get<ServiceRepository>()
        rule.hostScreen(Screen.Services)
        // The second amount uses a decimal comma, which the form stores as 25.5, as the sorted
        // check below shows.
        for ((client, amount) in listOf("SrvAlpha" to "40", "SrvBeta" to "25,5")) {
            rule.onNodeWithText(FR.newService).performClick()
            rule.onNodeWithText(FR.client).performTextInput(client)
            rule.onNodeWithText(FR.description).performTextInput("Cours")
            rule.onNodeWithText(FR.amount).performTextInput(amount)
            rule.onNodeWithText(FR.save).performClick()
            rule.until { runBlocking { repo.getAll() }.any { it.clientName == client } }
        }
        val mine = runBlocking { repo.getAll() }.filter { it.clientName.startsWith("Srv") }
        assertEquals(listOf(25.5, 40.0), mine.map { it.amount }.sorted())
        // Edit one: 45 instead.
        rule.onAllNodesWithText(FR.modify)[0].performClick()
        // The form was opened from the first modify button in the list. Whichever service that is,
        // the check below only looks for some Srv row now at 45.
        rule.onNodeWithText(FR.amount).performTextClearance()
        rule.onNodeWithText(FR.amount).performTextInput("45")
        rule.onNodeWithText(FR.save).performClick()
        rule.until { runBlocking { repo.getAll() }.any { it.amount == 45.0 && it.clientName.startsWith("Srv") } }
        // Mistake: the client emptied, the form refuses to save.
        rule.onNodeWithText(FR.newService).performClick()
        rule.onNodeWithText(FR.description).performTextInput("Sans client")
        rule.onNodeWithText(FR.amount).performTextInput("10")
        // With the client left blank, the save button stays disabled, so cancel closes the form
        // without writing anything.
        rule.onNodeWithText(FR.save).assertIsNotEnabled()
        rule.onNodeWithText(FR.cancel).performClick()
        // Mark deposited, then delete.
        rule.onAllNodesWithText(FR.markDeposited)[0].performClick()
        // After the deposit, exactly one Srv row is deposited. The delete then removes one of the
        // two rows.
        rule.until { runBlocking { repo.getAll() }.count { it.isDeposited && it.clientName.startsWith("Srv") } == 1 }
        rule.onAllNodesWithText(FR.delete)[0].performClick()
        rule.until { runBlocking { repo.getAll() }.count { it.clientName.startsWith("Srv") } == 1 }
        // The export needs a validate step before the success message appears.
        rule.onNodeWithText(FR.exportExcel).performClick()
        rule.onNodeWithText(FR.validate).performClick()
        rule.until { rule.onAllNodesWithText(FR.exportSuccess).fetchSemanticsNodes().isNotEmpty() }
        // The reset needs its own confirmation click, and it empties the whole service table, not
        // only the Srv rows.
        rule.onNodeWithText(FR.resetButton).performClick()
        rule.onNodeWithText(FR.resetConfirmButton).performClick()
        rule.until { runBlocking { repo.getAll() }.isEmpty() }
    }

    @Test
    fun markDepositedTakesTheCashOutOfToDepositAndKeepsTheCredit() = runBlocking {
        TestEnv.start()
        val repo = TestEnv.get<ServiceRepository>()
        val vaRepo = TestEnv.get<VirtualAccountRepository>()
        // Starts from whatever cash is already waiting, so rows from other tests don't change the
        // arithmetic.
        val before = repo.sumCashToDeposit()
        val cash = repo.insert(ServiceItem(clientName = "Dépôt", description = "Cours", amount = 80.0, serviceDate = 1_718_000_000_000L))
        val transfer = repo.insert(ServiceItem(clientName = "Dépôt", description = "Cours", amount = 20.0, serviceDate = 1_718_000_000_000L, paymentMethod = PaymentMethod.TRANSFER))
        // Only the 80 paid in cash adds to the sum; the 20 paid by transfer does not.
        assertEquals(before + 80.0, repo.sumCashToDeposit(), 0.001)
        // Records the accounts credited for the cash service, found by source SERVICE and its id,
        // so they can be compared after the deposit.
        val credited = vaRepo.getAccountNamesBySourceIds("SERVICE", listOf(cash))
        repo.markDeposited(cash, 1_718_100_000_000L)
        assertEquals(before, repo.sumCashToDeposit(), 0.001)
        // Marking the service deposited changes neither the credit nor the account it went to.
        assertEquals(credited, vaRepo.getAccountNamesBySourceIds("SERVICE", listOf(cash)))
        // Both rows are deleted, which puts the sum back where it started.
        repo.delete(cash)
        repo.delete(transfer)
    }
}
