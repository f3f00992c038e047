/*
 * Tests the invoices screen against InvoiceRepository: manual invoices are created, edited and
 * deleted, and saving is refused without a label. The list also shows an invoice attached to an
 * expense, with links to its file and to the expense. Filters by text, amount range and start date
 * are checked too. clean() deletes every invoice and global expense first, because the attachment
 * test adds an expense whose invoice shows up in this list.
 */
package ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import model.GlobalExpense
import model.GlobalExpenseCategory
import model.Invoice
import model.VirtualAccountType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.AttachmentRepository
import repository.GlobalExpenseRepository
import repository.InvoiceRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen

class InvoicesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repo get() = TestEnv.get<InvoiceRepository>()
    private fun all() = runBlocking { repo.getAll() }
    /**
     * Exact-text match, unlike a substring search.
     */
    private fun seen(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before fun clean() {
        TestEnv.start()
        // Invoices have no bulk delete here, so each one is deleted by id before all expenses are
        // cleared.
        runBlocking { repo.getAll().forEach { repo.delete(it.id) }; TestEnv.get<GlobalExpenseRepository>().deleteAll() }
    }

    @Test fun createsEditsAndDeletesManualInvoicesRefusingEmptyLabel() {
        rule.hostScreen(Screen.Invoices)
        for ((label, amount) in listOf("Peinture" to "80", "Tapis" to "450")) {
            rule.onNodeWithText("Nouvelle facture").performClick()
            rule.onNodeWithText("Montant (€) *").performTextInput(amount)
            // The amount is entered but the label is still empty, so save must be disabled.
            rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
            rule.onNodeWithText("Libellé *").performTextInput(label)
            rule.onNodeWithText("Enregistrer").performClick()
            rule.until { seen(label) }
        }
        assertEquals(setOf(80.0, 450.0), all().map { it.amount }.toSet())
        rule.onAllNodesWithText("Modifier")[0].performClick()
        rule.onNodeWithText("Fournisseur (optionnel)").performTextInput("Brico")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().count { it.supplier == "Brico" } == 1 }
        // Deletion takes one click with no confirmation, leaving one invoice.
        rule.onAllNodesWithText("Supprimer la facture")[0].performClick()
        rule.until { all().size == 1 }
    }

    @Test fun listsLinkedExpenseInvoiceAndOpensItsExpense() {
        // The file's contents do not matter; only its name is checked, in the "Ouvrir ticket.png"
        // link.
        val file = File(TestEnv.home, "ticket.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val expenseId = runBlocking {
            val va = TestEnv.get<VirtualAccountRepository>().getOrCreate(VirtualAccountType.PROJECT, "INV_T", "Projet Factures")
            TestEnv.get<GlobalExpenseRepository>().insert(
                GlobalExpense(label = "Chauffage", amount = 300.0, date = System.currentTimeMillis(), category = GlobalExpenseCategory.UTILITIES),
                listOf(va.id to 100.0),
            ).also { TestEnv.get<AttachmentRepository>().insert("GLOBAL_EXPENSE", it, file.path) }
        }
        runBlocking { repo.insert(Invoice(date = System.currentTimeMillis(), amount = 20.0, label = "Ampoules")) }
        var target: Screen? = null
        // onNavigate records the requested screen, so the "Voir la dépense" click can be checked
        // without real navigation.
        val ids = rule.hostScreen(Screen.Invoices, onNavigate = { target = it })
        rule.until { seen("Chauffage") && seen("Ampoules") }
        rule.onNodeWithText("🔗 Liée").assertExists()
        rule.onNodeWithText("Ouvrir ticket.png").assertExists()
        rule.onNodeWithText("Voir la dépense").performClick()
        assertEquals(Screen.Expenses, target)
        // Besides the target screen, the click must pass the linked expense's id out through what
        // hostScreen returned.
        assertEquals(expenseId, ids[8].value)
    }

    @Test fun filtersByLabelAmountAndDates() {
        // One day in milliseconds; "Chaudière" is dated 400 days back so the date filter can leave
        // it out.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        runBlocking {
            repo.insert(Invoice(date = now, amount = 20.0, label = "Ampoules", supplier = "Leroy"))
            repo.insert(Invoice(date = now - 400 * day, amount = 900.0, label = "Chaudière"))
            repo.insert(Invoice(date = now, amount = 150.0, label = "Chaises"))
        }
        rule.hostScreen(Screen.Invoices)
        rule.until { seen("Chaises") }
        // Lowercase "leroy" matches supplier "Leroy", so the filter ignores case and searches
        // suppliers as well as labels.
        rule.onNodeWithText("Filtrer par libellé ou fournisseur").performTextInput("leroy")
        rule.until { !seen("Chaises") && seen("Ampoules") }
        rule.onNodeWithText("Filtrer par libellé ou fournisseur").performTextReplacement("Ch")
        // "Ch" matches Chaises (150) and Chaudière (900); a 100–500 range keeps only Chaises, and
        // Ampoules already fails the text filter.
        rule.onNodeWithText("Montant min").performTextInput("100")
        rule.onNodeWithText("Montant max").performTextInput("500")
        rule.until { seen("Chaises") && !seen("Chaudière") && !seen("Ampoules") }
        rule.onNodeWithText("Montant max").performTextReplacement("")
        // With no maximum, a start date 30 days ago keeps Chaises and drops the 400-day-old
        // Chaudière.
        rule.onNodeWithText("Du").performTextInput(ui.component.formatDate(now - 30 * day))
        rule.until { seen("Chaises") && !seen("Chaudière") }
    }
}
