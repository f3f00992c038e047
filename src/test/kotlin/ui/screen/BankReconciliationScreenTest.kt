/*
 * Runs a full bank reconciliation through the screen. A three-line QIF statement is imported, with
 * the file picker replaced through Koin, and each line gets an action. The statement month and
 * balance are then validated. Finally the cheque entered by hand is pointed to finish. The results
 * are checked in the statement-line, donation, label-mapping, account and journal repositories.
 * The reserve credited at the start gives the expense's split a virtual account to choose.
 */
package ui.screen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import model.BankAccount
import model.JournalLine
import model.VirtualAccountType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import repository.AccountingRepository
import repository.BankAccountRepository
import repository.BankLabelMappingRepository
import repository.BankStatementLineRepository
import repository.DonationRepository
import repository.VirtualAccountRepository
import service.BankStatementImportService
import service.BankStatementImportServiceImpl
import testsupport.TestEnv
import unnamed.Screen

class BankReconciliationScreenTest {
    @get:Rule val rule = createComposeRule()
    private fun waitText(text: String) =
        rule.until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Rows are tagged row-<index>. The click-action filter picks the button rather than plain text
     * with the same words.
     */
    private fun inRow(index: Int, text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(hasTestTag("row-$index")))

    /** The file dialog cannot open here: the picker hands back the statement written by the test. */
    private fun pickerReturns(file: File) = loadKoinModules(module {
        single<BankStatementImportService> {
            // Delegation keeps the real service's behaviour for everything except pickFile, which
            // returns the test file's path.
            object : BankStatementImportService by BankStatementImportServiceImpl() { override suspend fun pickFile() = file.path }
        }
    })

    /**
     * Puts the real service back so that later tests in the same JVM do not receive this test's
     * file.
     */
    @After fun restorePicker() = loadKoinModules(module { single<BankStatementImportService> { BankStatementImportServiceImpl() } })

    @Test fun statementIsImportedLineByLineThenPointedByHand() {
        TestEnv.start()
        val accounts = TestEnv.get<BankAccountRepository>()
        val accounting = TestEnv.get<AccountingRepository>()
        val vaRepo = TestEnv.get<VirtualAccountRepository>()
        // The reserve gets 100.0, which appears later in the split choice as Réserve rapprochement
        // (100,00 €).
        runBlocking { vaRepo.credit(vaRepo.getOrCreate(VirtualAccountType.DONATION, "TEST_RAPPRO", "Réserve rapprochement").id, 100.0, "TEST", 1, "Report", 0L) }
        val account = runBlocking {
            val id = accounts.insert(BankAccount(name = "Banque Rappro", pcgNumber = ""))
            accounts.setDefault(id)
            accounts.getById(id)!!
        }
        runBlocking {
            // A 25.0 debit on the bank account, entered by hand rather than imported, stays
            // unpointed after the import.
            accounting.recordEntry("OD", System.currentTimeMillis(), "MANUEL:1", "Remise chèque", listOf(
                JournalLine(accountNumber = account.pcgNumber, accountLabel = account.name, debit = 25.0, label = "Remise chèque"),
                JournalLine(accountNumber = "758000", accountLabel = "Produits divers", credit = 25.0, label = "Remise chèque"),
            ))
        }
        val qif = File.createTempFile("releve", ".qif").apply {
            // Three transactions: +150.00, -60.00, and +8,00 written with a decimal comma.
            writeText("!Type:Bank\nD05/03/2029\nT150.00\nPDON ZAKAT\n^\nD12/03/2029\nT-60.00\nPEDF FACTURE MARS\n^\nD20/03/2029\nT8,00\nPINTERETS\n^\n")
        }
        pickerReturns(qif)
        rule.hostScreen(Screen.BankReconciliation)
        waitText("Banque Rappro")
        rule.onNodeWithText("Importer un relevé (PDF/OFX/QFX/QIF)").performClick()
        waitText("3 transaction(s) trouvée(s)")
        inRow(0, "Créer un don").assertExists()
        inRow(1, "Créer une dépense").assertExists()
        inRow(2, "Créer un don").performClick()
        rule.onNodeWithText("Ignorer cette ligne").performSemanticsAction(SemanticsActions.OnClick)
        inRow(2, "Ignorer cette ligne").assertExists()
        inRow(1, "Répartition").performClick()
        rule.onNodeWithText("Réserve rapprochement (100,00 €)").performSemanticsAction(SemanticsActions.OnClick)
        // 13 is not a valid month, so Valider stays disabled until 03/2029 is typed.
        rule.onNodeWithText("Mois du relevé (MM/AAAA)").performTextReplacement("13/2029")
        rule.onNodeWithText("Valider").assertIsNotEnabled()
        rule.onNodeWithText("Mois du relevé (MM/AAAA)").performTextReplacement("03/2029")
        rule.onNodeWithText("Solde du relevé").performTextReplacement("115")

        // A donation that is neither anonymous nor linked to a donor is refused by its repository.
        rule.onNodeWithText("Valider").performClick()
        waitText("doit être lié à un donateur")
        // The toggle in row 0 makes the donation anonymous, as the later isAnonymous check
        // confirms.
        rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag("row-0"))).performClick()
        rule.onNodeWithText("Valider").performClick()
        waitText("Solde cohérent avec le dernier relevé importé")

        val lines = runBlocking { TestEnv.get<BankStatementLineRepository>().getForAccount(account.id) }
        // Only two sources appear because the interest line was ignored.
        assertEquals(setOf("DONATION", "GLOBAL_EXPENSE"), lines.map { it.sourceType }.toSet())
        val donationId = lines.single { it.sourceType == "DONATION" }.sourceId
        assertTrue(runBlocking { TestEnv.get<DonationRepository>().getAll() }.any { it.id == donationId && it.isAnonymous && it.amount == 150.0 })
        // The label DON ZAKAT is stored normalized as don zakat, together with its chosen action.
        assertEquals("CREATE_DONATION", runBlocking { TestEnv.get<BankLabelMappingRepository>().getAll() }.single { it.normalizedLabel == "don zakat" }.action)
        assertEquals("03/2029", runBlocking { accounts.getById(account.id) }!!.lastStatementImportMonth)

        // The cheque entered by hand is still to point: 90 already pointed + 25 meets the statement's 115.
        waitText("Remise chèque")
        rule.onNodeWithText("Terminer le rapprochement").assertIsNotEnabled()
        // The last toggle on screen is taken to be the pointing box of the hand-entered cheque.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        rule.onNodeWithText("Terminer le rapprochement").assertIsEnabled().performClick()
        // Finishing must point every journal line on the bank account.
        rule.until { runBlocking { accounting.getLinesByAccountNumber(account.pcgNumber) }.all { it.pointageDate != null } }
        waitText("Aucune ligne à pointer")
    }
}
