/*
 * Tests the bank account list. Two accounts are created through the form, and one is edited after
 * being refused a PCG number already taken. That one is made the default and the other is deleted.
 * A second test shows the lines of a seeded import and cancels that import. Helpers look accounts
 * up by name and scroll the list until the card tagged account-<id> is on screen.
 */
package ui.screen

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import model.BankAccount
import model.BankStatementLine
import model.ImportBatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import repository.BankAccountRepository
import repository.BankStatementLineRepository
import repository.ImportBatchRepository
import testsupport.TestEnv
import unnamed.Screen

class BankAccountsScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * This is a getter, so each use asks Koin again, which works only after TestEnv.start.
     */
    private val repo get() = TestEnv.get<BankAccountRepository>()
    private fun named(name: String) = runBlocking { repo.getAll() }.firstOrNull { it.name == name }
    private fun waitText(text: String) =
        rule.until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun scrollTo(matcher: SemanticsMatcher) =
        rule.until { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess }
    private fun inAccount(account: BankAccount, text: String): SemanticsNodeInteraction {
        scrollTo(hasTestTag("account-${account.id}"))
        // Requiring the account's tag as an ancestor keeps text such as Modifier inside this one
        // card when every card shows the same buttons.
        return rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag("account-${account.id}")))
    }

    @Test fun accountsAreCreatedEditedMadeDefaultAndDeletedRefusingATakenNumber() {
        TestEnv.start()
        rule.hostScreen(Screen.BankAccounts)
        for ((name, opening) in listOf("Banque Alpha" to "1500", "Banque Beta" to "250,5")) {
            rule.onNodeWithText("Nouveau compte bancaire").performClick()
            rule.onNodeWithText("Nom du compte").performTextInput(name)
            // The set-text action picks the editable Solde de départ field rather than any other
            // node showing those words.
            rule.onNode(hasSetTextAction() and hasText("Solde de départ")).performTextInput(opening)
            rule.onNodeWithText("Enregistrer").performClick()
            rule.until { named(name) != null }
        }
        val alpha = named("Banque Alpha")!!
        val beta = named("Banque Beta")!!
        // The input 250,5 with a decimal comma is stored as 250.5 and shown back as 250,50 €.
        assertEquals(250.5, beta.openingBalance, 0.001)
        scrollTo(hasTestTag("account-${beta.id}") and hasText("Vrai solde banque : 250,50 €", substring = true))

        inAccount(beta, "Modifier").performClick()
        // The number field is found by its current text, beta's PCG number. It is given alpha's
        // number to trigger the duplicate error.
        rule.onNodeWithText(beta.pcgNumber).performTextReplacement(alpha.pcgNumber)
        rule.onNodeWithText("Enregistrer").performClick()
        rule.onNodeWithText("Ce numéro est déjà utilisé par un autre compte bancaire").assertExists()
        // The form stays open after the refusal, so the name and number are corrected and saved
        // again.
        rule.onNodeWithText("Nom du compte").performTextReplacement("Banque Beta 2")
        rule.onNodeWithText(alpha.pcgNumber).performTextReplacement(beta.pcgNumber)
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { named("Banque Beta 2") != null }

        // beta still holds its id, so its card is still found by tag after the rename.
        inAccount(beta, "Définir par défaut").performClick()
        rule.until { runBlocking { repo.getDefault() }?.id == beta.id }
        inAccount(alpha, "Supprimer").performClick()
        rule.until { named("Banque Alpha") == null }
    }

    @Test fun importedLinesAreListedAndAnImportIsCancelled() {
        TestEnv.start()
        val lines = TestEnv.get<BankStatementLineRepository>()
        val account = runBlocking {
            // The account, a batch with two lines and a statement-month mark are written straight
            // to the repositories, bypassing the UI.
            val id = repo.insert(BankAccount(name = "Banque Import", pcgNumber = ""))
            val batch = TestEnv.get<ImportBatchRepository>().insert(ImportBatch(importType = "BANK_STATEMENT", fileName = "releve.ofx", importDate = 0L, rowCount = 2))
            lines.insert(BankStatementLine(bankAccountId = id, date = 0L, amount = 12.0, label = "VIR LOYER", importBatchId = batch))
            lines.insert(BankStatementLine(bankAccountId = id, date = 0L, amount = -4.0, label = "FRAIS TENUE", importBatchId = batch))
            repo.markStatementImported(id, "01/1970", 8.0, 1L)
            repo.getById(id)!!
        }
        rule.hostScreen(Screen.BankAccounts)
        scrollTo(hasTestTag("account-${account.id}"))
        // Clicking the card opens its line list, which shows the batch's file name.
        rule.onNode(hasTestTag("account-${account.id}")).performClick()
        scrollTo(hasText("FRAIS TENUE"))
        rule.onNodeWithText("releve.ofx", substring = true).assertExists()
        scrollTo(hasText("Annuler l'import"))
        rule.onNodeWithText("Annuler l'import").performClick()
        // The second Annuler l'import is the confirmation. After it, the last imported month is
        // null and the account has no lines left.
        rule.onAllNodesWithText("Annuler l'import")[1].performClick()
        rule.until { runBlocking { repo.getById(account.id) }!!.lastStatementImportMonth == null }
        assertTrue(runBlocking { lines.getForAccount(account.id) }.isEmpty())
        waitText("Aucune ligne de relevé importée pour ce compte")
    }
}
