/*
 * Exercises the cash-register screen with Compose UI tests, checking each user action both on
 * screen and in the repositories that TestEnv provides. The @Before step starts TestEnv and wipes
 * all cash data, so register counts and single() lookups see only what each test creates. Most
 * tests go through openRegister, which inserts a register, hosts the screen and selects it so that
 * the buttons acting on one register exist. Saves land asynchronously, so each action is followed
 * by rule.until polling storage rather than an immediate assertion.
 */
package ui.screen

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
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
import model.CashRegister
import model.VirtualAccountType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.CashRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen

class CashRegistersScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repo get() = TestEnv.get<CashRepository>()
    private val va get() = TestEnv.get<VirtualAccountRepository>()
    private fun registers() = runBlocking { repo.getAllRegisters() }
    private fun balanceOf(id: Int) = runBlocking { va.getBalance(id) }

    @Before fun clean() { TestEnv.start(); runBlocking { repo.deleteAllCashData() } }

    /** Shows the screen with [name] seeded and selected. */
    private fun openRegister(name: String, opening: Double = 100.0): Int {
        val id = runBlocking { repo.insertRegister(CashRegister(poleName = name, initialBalance = opening)) }
        rule.hostScreen(Screen.CashRegisters)
        // The list fills after the screen is hosted, so the click waits until a node with the name
        // exists.
        rule.until { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(name).performClick()
        return id
    }

    @Test fun createsAndRenamesRegistersRefusingEmptyName() {
        rule.hostScreen(Screen.CashRegisters)
        // Each pass checks that saving is refused while the name is empty, then saves with opening
        // balance 100 and waits for the stored row before reusing the same form labels.
        for (name in listOf("Pôle Jeunes", "Pôle Femmes")) {
            rule.onNodeWithText("+ Nouvelle caisse").performClick()
            rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
            rule.onNodeWithText("Nom du pôle").performTextInput(name)
            rule.onNodeWithText("Solde initial").performTextInput("100")
            rule.onNodeWithText("Enregistrer").performClick()
            rule.until { registers().any { it.poleName == name } }
        }
        rule.until { rule.onAllNodesWithText("Pôle Jeunes").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Pôle Jeunes").performClick()
        rule.onNodeWithText("Renommer la caisse").performClick()
        rule.onNodeWithText("Nom du pôle").performTextReplacement("Pôle Jeunesse")
        rule.onNodeWithText("Enregistrer").performClick()
        // The sorted comparison ignores list order: exactly the renamed register and the untouched
        // one must remain.
        rule.until { registers().map { it.poleName }.sorted() == listOf("Pôle Femmes", "Pôle Jeunesse") }
    }

    @Test fun addsAndDeletesMovementsOnAnAccount() {
        val acc = runBlocking { va.getOrCreate(VirtualAccountType.PROJECT, "CASH_T1", "Projet Caisse") }
        val id = openRegister("Pôle Mouvements")
        rule.onNodeWithText("+ Mouvement").performClick()
        rule.onNodeWithText("Libellé").performTextInput("Courses")
        rule.onNodeWithText("Montant (€)").performTextInput("30")
        rule.onNodeWithText("Aucun (dépense générale)").performClick()
        rule.onNodeWithText("Projet Caisse").performScrollTo().performClick()
        rule.onNodeWithText("Enregistrer").performClick()
        rule.onNodeWithText("+ Mouvement").performClick()
        rule.onNodeWithText("Recette").performClick()
        rule.onNodeWithText("Libellé").performTextInput("Vente")
        rule.onNodeWithText("Montant (€)").performTextInput("50")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { runBlocking { repo.getMovements(id) }.size == 2 }
        // Opening 100, expense 30 and receipt 50 give 100 - 30 + 50 = 120; only the expense was
        // linked to the project account.
        assertEquals(120.0, runBlocking { repo.computeBalance(id) }, 0.001)
        assertEquals(acc.id, runBlocking { repo.getMovements(id) }.single { it.label == "Courses" }.virtualAccountId)
        rule.until { rule.onAllNodesWithText("Supprimer").fetchSemanticsNodes().size == 2 }
        // There is one delete button per movement, and removing the first leaves one movement.
        rule.onAllNodesWithText("Supprimer")[0].performClick()
        rule.until { runBlocking { repo.getMovements(id) }.size == 1 }
    }

    @Test fun allocatesSendsBackAndRestitutesBudget() {
        val acc = runBlocking { va.getOrCreate(VirtualAccountType.PROJECT, "CASH_T2", "Projet Budget") }
        runBlocking { va.credit(acc.id, 1000.0, "TEST", 1, "fonds", System.currentTimeMillis()) }
        val start = balanceOf(acc.id)
        val id = openRegister("Pôle Budget", 0.0)
        rule.onNodeWithText("Allouer un budget").performClick()
        rule.onNodeWithText("— Sélectionner un compte —").performClick()
        rule.onNodeWithText("Projet Budget").performScrollTo().performClick()
        rule.onNodeWithText("Montant à allouer (€)").performTextInput("99999999")
        rule.onNodeWithText("Solde insuffisant").assertExists()
        // The confirm button shares its label with the button that opened the dialog, so onLast
        // targets it; it stays disabled while the amount exceeds the account balance.
        rule.onAllNodesWithText("Allouer un budget").onLast().assertIsNotEnabled()
        rule.onNodeWithText("Montant à allouer (€)").performTextReplacement("200")
        rule.onAllNodesWithText("Allouer un budget").onLast().performClick()
        // Allocation takes exactly 200 from the source account and records 200 as the register's
        // allocated budget.
        rule.until { balanceOf(acc.id) == start - 200.0 }
        assertEquals(200.0, registers().single().allocatedBudget, 0.001)

        rule.until { rule.onAllNodesWithText("Projet Budget", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Envoyer de l'argent").performClick()
        rule.onNodeWithText("Caisses (", substring = true).performClick()
        rule.onAllNodesWithText("Projet Budget").onLast().performScrollTo().performClick()
        rule.onNodeWithText("Montant (€)").performTextInput("50")
        rule.onAllNodesWithText("Envoyer de l'argent").onLast().performClick()
        // Sending 50 to the project account leaves 200 - 50 = 150 allocated and the account at
        // start - 150.
        rule.until { registers().single().allocatedBudget == 150.0 }
        assertEquals(start - 150.0, balanceOf(acc.id), 0.001)

        rule.onNodeWithText("Supprimer la caisse").performClick()
        rule.onNodeWithText("Restituer aux comptes sources").performClick()
        // The restitution field is prefilled with the remaining 150; entering 100 would leave 50
        // uncovered, so the error shows and deletion stays disabled until the full 150 is entered
        // again.
        rule.onNodeWithText("150.0").performTextReplacement("100")
        rule.onNodeWithText("La restitution doit couvrir la totalité du solde").assertExists()
        rule.onNodeWithText("Supprimer").assertIsNotEnabled()
        rule.onNodeWithText("100").performTextReplacement("150")
        rule.onNodeWithText("Supprimer").assertIsEnabled().performClick()
        rule.until { registers().isEmpty() }
        // Full restitution returns the account to its starting balance and clears the register's
        // budget sources.
        assertEquals(start, balanceOf(acc.id), 0.001)
        assertTrue(runBlocking { repo.getBudgetSources(id) }.isEmpty())
    }

    @Test fun closesAndReopensMonth() {
        openRegister("Pôle Mois")
        rule.onNodeWithText("Clôturer le mois").performClick()
        rule.until { registers().single().isClosed }
        // Closing the month blocks new movements; starting a new month clears isClosed and allows
        // them again.
        rule.onNodeWithText("+ Mouvement").assertIsNotEnabled()
        rule.onNodeWithText("Nouveau mois").performClick()
        rule.until { !registers().single().isClosed }
        rule.onNodeWithText("+ Mouvement").assertIsEnabled()
    }

    @Test fun writesMonthlyPdfAndExports() {
        openRegister("Pôle PDF")
        rule.onNodeWithText("Feuille de caisse PDF").performClick()
        rule.onNodeWithText("Générer PDF").performClick()
        val home = File(TestEnv.home)
        // The expected file name turns the register name's ô and its space into underscores.
        rule.until { File(home, "Amanah Compta/PDF").listFiles()?.any { it.name.startsWith("caisse-P_le_PDF") } == true }
        rule.onNodeWithText("Exporter cette caisse").performClick()
        rule.onNodeWithText("Exporter Excel").performClick()
        rule.onNodeWithText("Exporter toutes les caisses").performClick()
        rule.onNodeWithText("Exporter Excel").performClick()
        val dir = File(home, "Amanah Compta/Excel/Caisses")
        // The Excel names keep the ô and replace only the space; both the single-register export
        // and the all-register export must be present.
        rule.until { dir.list()?.toSet()?.containsAll(setOf("Export_Caisse_Pôle_PDF_Complet.xlsx", "Export_Caisses_Complet.xlsx")) == true }
    }
}
