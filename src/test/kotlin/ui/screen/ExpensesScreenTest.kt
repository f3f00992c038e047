/*
 * Runs Compose UI tests on the expenses screen against the TestEnv repositories. Before each test,
 * TestEnv is started and every global expense is deleted. Each test seeds accounts and expenses
 * straight into the repositories, hosts the screen, acts on it by its French labels, and then
 * reads the stored rows back. The helpers wrap repository calls in runBlocking so the checks can
 * run on the test thread, and rule.until waits for saves that complete later. One test swaps in
 * its own file picker, and after every test the real AttachmentRepositoryImpl is bound again.
 */
package ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import model.GlobalExpense
import model.GlobalExpenseCategory
import model.VirtualAccountType
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import repository.AttachmentRepository
import repository.AttachmentRepositoryImpl
import repository.FiscalYearRepository
import repository.GlobalExpenseRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen

class ExpensesScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter rather than a stored value, so every access resolves from TestEnv afresh and always
     * sees the environment started in clean().
     */
    private val repo get() = TestEnv.get<GlobalExpenseRepository>()
    private val va get() = TestEnv.get<VirtualAccountRepository>()
    /**
     * Each element pairs an expense (first) with its allocation list (second); the tests read
     * amounts and suppliers from these pairs.
     */
    private fun all() = runBlocking { repo.getAllWithAllocations() }
    /**
     * The key is "EXP_" plus the name, and the tests call this more than once for the same name
     * (seed and the tests both ask for "Alpha"). They rely on getting back the account that
     * already exists.
     */
    private fun account(name: String) = runBlocking { va.getOrCreate(VirtualAccountType.PROJECT, "EXP_$name", name) }

    /**
     * TestEnv.start() must come first, so deleteAll empties the repository of the environment this
     * test will use.
     */
    @Before fun clean() { TestEnv.start(); runBlocking { repo.deleteAll() } }
    /**
     * Runs after every test, so the picker override in
     * attachedInvoiceSuggestsAmountDateAndSupplier cannot leak into later tests.
     */
    @After fun realPicker() = loadKoinModules(module { single<AttachmentRepository> { AttachmentRepositoryImpl() } })

    /**
     * Inserts a 100.0 OTHER expense allocated wholly to "Alpha", dated now unless a date is given.
     * The insert result is returned, and addsPaymentRefusingOverpaymentThenDeletesIt uses it as
     * the expense id.
     */
    private fun seed(label: String, paidNow: Boolean = true, date: Long = System.currentTimeMillis()) = runBlocking {
        repo.insert(GlobalExpense(label = label, amount = 100.0, date = date, category = GlobalExpenseCategory.OTHER),
            listOf(account("Alpha").id to 100.0), paidNow)
    }

    /**
     * When text is given, waits until it is on screen, so rows seeded before hosting have loaded
     * before any click.
     */
    private fun show(text: String? = null) {
        rule.hostScreen(Screen.Expenses)
        if (text != null) rule.until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * index counts only the dropdowns still showing the placeholder. The tests pass 0 for a newly
     * added row once the first row has an account, so a dropdown that has a selection must no
     * longer show the placeholder.
     */
    private fun pickAccount(index: Int, name: String) {
        rule.onAllNodesWithText("— Sélectionner un compte —")[index].performClick()
        rule.onNodeWithText(name).performScrollTo().performClick()
    }

    /**
     * Flow: 200 € split 60/40 between Alpha and Beta, with saving blocked until a label is
     * entered, then a second expense saved while an expense seeded meanwhile also appears.
     */
    @Test fun createsExpensesSplitOverAccountsRefusingEmptyLabel() {
        account("Alpha"); account("Beta")
        show()
        rule.onNodeWithText("+ Nouvelle dépense").performClick()
        rule.onNodeWithText("Montant (€) *").performTextInput("200")
        pickAccount(0, "Alpha")
        rule.onNodeWithText("+ Ajouter un compte").performScrollTo().performClick()
        pickAccount(0, "Beta")
        // The first share field already holds a value, so it is replaced; the second is empty and
        // is simply typed into.
        rule.onAllNodesWithText("%")[0].performTextReplacement("60")
        rule.onAllNodesWithText("%")[1].performTextInput("40")
        // Amount, accounts and shares are all set, so the disabled button here is due only to the
        // empty label.
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        rule.onNodeWithText("Libellé *").performTextInput("Électricité")
        // Clicking the screen's only toggleable control is what leads to the single "Facture en
        // attente de paiement" row checked below.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().size == 1 }
        // Shares apply to the amount: 200 × 60% = 120 and 200 × 40% = 80, in allocation order.
        assertEquals(listOf(120.0, 80.0), all().single().second.map { it.amount })
        rule.until { rule.onAllNodesWithText("Facture en attente de paiement").fetchSemanticsNodes().size == 1 }
        // Seeded while the screen is open; the wait below sees both "Gaz" and "Eau", so saving
        // "Gaz" refreshes the list and picks up rows added elsewhere.
        seed("Eau")
        rule.onNodeWithText("+ Nouvelle dépense").performClick()
        rule.onNodeWithText("Libellé *").performTextInput("Gaz")
        rule.onNodeWithText("Montant (€) *").performTextInput("50")
        pickAccount(0, "Alpha")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { rule.onAllNodesWithText("Gaz").fetchSemanticsNodes().isNotEmpty() && rule.onAllNodesWithText("Eau").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(3, all().size)
    }

    @Test fun editsAndDeletesExpense() {
        seed("Loyer"); seed("Assurance")
        show("Loyer")
        // Acts on the first card; one click on "Supprimer" then deletes with no confirmation step,
        // taking the count from 2 to 1.
        rule.onAllNodesWithText("Modifier")[0].performClick()
        rule.onNodeWithText("Fournisseur (optionnel)").performTextInput("Axa")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().any { it.first.supplier == "Axa" } }
        rule.onAllNodesWithText("Supprimer")[0].performClick()
        rule.until { all().size == 1 }
    }

    @Test fun attachedInvoiceSuggestsAmountDateAndSupplier() {
        // Builds a real one-page PDF with four text lines, 16 points apart: supplier, invoice
        // date, description and a total written with a decimal comma.
        val pdf = File(TestEnv.home, "facture.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12f); cs.newLineAtOffset(50f, 700f)
                listOf("Plomberie Martin SARL", "Facture du 05/03/2024", "Reparation fuite salle de priere", "Total TTC 123,45 EUR")
                    .forEach { cs.showText(it); cs.newLineAtOffset(0f, -16f) }
                cs.endText()
            }
            doc.save(pdf)
        }
        // Delegates every call to the real implementation except the picker, which returns the PDF
        // path so the attach button picks it without a dialog.
        loadKoinModules(module {
            single<AttachmentRepository> { object : AttachmentRepository by AttachmentRepositoryImpl() { override suspend fun pickJustificatifFile() = pdf.path } }
        })
        account("Alpha")
        show()
        rule.onNodeWithText("+ Nouvelle dépense").performClick()
        rule.onNodeWithText("Libellé *").performTextInput("Fuite")
        pickAccount(0, "Alpha")
        rule.onNodeWithText("Joindre un justificatif").performScrollTo().performClick()
        // "Appliquer" copies the detected values into the form; no amount was typed, so the saved
        // 123.45 and the date can only come from the PDF text.
        rule.until { rule.onAllNodesWithText("Suggestions détectées").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Appliquer").performScrollTo().performClick()
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().size == 1 }
        val e = all().single().first
        assertEquals(123.45, e.amount, 0.001)
        assertEquals("05/03/2024", ui.component.formatDate(e.date))
        // The attachment is stored against source "GLOBAL_EXPENSE" and the new expense id, and
        // keeps the picked file's name.
        rule.until { runBlocking { TestEnv.get<AttachmentRepository>().getForSource("GLOBAL_EXPENSE", e.id) }.map { it.originalFileName } == listOf("facture.pdf") }
    }

    @Test fun addsPaymentRefusingOverpaymentThenDeletesIt() {
        // Unpaid 100 € expense on Alpha; its returned id is used to read payments straight from
        // the repository.
        val id = seed("Travaux", paidNow = false)
        show("Travaux")
        rule.onNodeWithText("Enregistrer un paiement").performClick()
        pickAccount(0, "Alpha")
        // 150 is more than the 100 still owed, so saving is disabled; 40 is accepted.
        rule.onNodeWithText("Montant (€)").performTextReplacement("150")
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        rule.onNodeWithText("Montant (€)").performTextReplacement("40")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { runBlocking { repo.getPayments(id) }.map { it.amount } == listOf(40.0) }
        rule.onNodeWithText("Règlements (1)").performClick()
        // Two clicks on the last "Supprimer": the first on the payment row, the second on the last
        // such node once it has appeared, which removes the payment.
        rule.onAllNodesWithText("Supprimer").onLast().performClick()
        rule.onAllNodesWithText("Supprimer").onLast().performClick()
        rule.until { runBlocking { repo.getPayments(id) }.isEmpty() }
    }

    @Test fun resetsRangeAndExports() {
        // Calendar months count from zero, so set(2021, 2, 3) is 3 March 2021. Resetting year 2021
        // therefore removes "Ancienne" and keeps "Récente".
        seed("Ancienne", date = java.util.Calendar.getInstance().apply { set(2021, 2, 3) }.timeInMillis); seed("Récente")
        show("Ancienne")
        rule.onNodeWithText("Réinitialiser").performClick()
        rule.onNodeWithText("Par année").performClick()
        rule.onNodeWithText("Année").performTextReplacement("2021")
        rule.onNodeWithText("Confirmer la suppression").performClick()
        rule.until { all().map { it.first.label } == listOf("Récente") }
        rule.onNodeWithText("Exporter Excel").performClick()
        // The first click opens the export dialog; the last "Exporter Excel" node is then the
        // dialog's confirm button.
        rule.onAllNodesWithText("Exporter Excel").onLast().performClick()
        rule.until { rule.onAllNodesWithText("Fichier exporté avec succès").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun lockedYearShowsRefusal() {
        // Closes and locks 1999, so an expense dated 10/06/1999 must be refused with an "Exercice
        // clôturé" message and nothing stored.
        runBlocking { TestEnv.get<FiscalYearRepository>().run { closeYear(1999, System.currentTimeMillis(), 0.0); lockYear(1999) } }
        account("Alpha")
        show()
        rule.onNodeWithText("+ Nouvelle dépense").performClick()
        rule.onNodeWithText("Libellé *").performTextInput("Ancien achat")
        rule.onNodeWithText("Montant (€) *").performTextInput("10")
        rule.onNodeWithText("Date").performTextReplacement("10/06/1999")
        pickAccount(0, "Alpha")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { rule.onAllNodesWithText("Exercice clôturé", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, all().size)
    }
}
