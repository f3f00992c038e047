/*
 * Tests the loans screen against LoanRepository. Before each test, TestEnv is started and every
 * loan is deleted. seed inserts an outgoing loan of 500 due in 300 days, with 100 allocated to the
 * "Projet Prêts" account, and show hosts the screen and waits for a given text. The tests cover
 * creation with a due-date check, edit and delete, repayments with an excess check, marking a loan
 * repaid, an attachment and export. One test swaps the attachment picker in Koin, and the @After
 * step puts the real one back.
 */
package ui.screen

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
import model.Loan
import model.LoanDirection
import model.LoanStatus
import model.VirtualAccountType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import repository.AttachmentRepository
import repository.AttachmentRepositoryImpl
import repository.LoanRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen

class LoansScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Resolved on every read, so it reaches the repository of the current TestEnv.start() call.
     */
    private val repo get() = TestEnv.get<LoanRepository>()
    private fun all() = runBlocking { repo.getAll() }
    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Created on first use, after clean() has started TestEnv. The account exists from then on for
     * every picker that lists accounts.
     */
    private val account by lazy { runBlocking { TestEnv.get<VirtualAccountRepository>().getOrCreate(VirtualAccountType.PROJECT, "LOAN_T", "Projet Prêts") } }

    @Before fun clean() { TestEnv.start(); runBlocking { repo.deleteAll() } }
    /**
     * Runs after every test, so the file-returning picker that
     * attachesAttestationToOrganisationLoan installs never leaks into later tests.
     */
    @After fun realPicker() = loadKoinModules(module { single<AttachmentRepository> { AttachmentRepositoryImpl() } })

    private fun seed(name: String, org: Boolean = false) = runBlocking {
        val now = System.currentTimeMillis()
        // The allocation list pairs an account id with the amount it carries: 100 on the shared
        // account.
        repo.insert(Loan(direction = LoanDirection.OUTGOING, personName = name, isOrganization = org, amount = 500.0,
            startDate = now, maxDueDate = now + 300L * 86_400_000), listOf(account.id to 100.0))
    }

    private fun show(name: String) {
        rule.hostScreen(Screen.Loans)
        rule.until { seen(name) }
    }

    @Test fun createsLentAndBorrowedLoansRefusingDueBeforeStart() {
        // Touching the lazy property creates the account before the screen loads its account list.
        account
        rule.hostScreen(Screen.Loans)
        rule.onNodeWithText("+ Nouveau prêt").performClick()
        rule.onNodeWithText("Nom de la personne ou de la société").performTextInput("Karim")
        rule.onNodeWithText("Montant (€)").performTextInput("1000")
        rule.onAllNodesWithText("— Sélectionner un compte —").onLast().performScrollTo().performClick()
        rule.onNodeWithText("Projet Prêts").performScrollTo().performClick()
        // A due date in 2001 falls before a start date of today. The form shows the error and
        // keeps Enregistrer disabled, and replacing the date with one 100 days ahead clears both.
        rule.onNodeWithText("Échéance max (2 ans)").performTextReplacement("01/01/2001")
        rule.onNodeWithText("L'échéance ne peut pas être antérieure à la date de début.").assertExists()
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        // formatDate writes the date as text in the format the date field expects.
        rule.onNodeWithText("Échéance max (2 ans)").performTextReplacement(ui.component.formatDate(System.currentTimeMillis() + 100L * 86_400_000))
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().size == 1 }
        rule.onNodeWithText("+ Nouveau prêt").performClick()
        rule.onNodeWithText("Emprunté (entrant)").performScrollTo().performClick()
        rule.onNodeWithText("Nom de la personne ou de la société").performTextInput("Association Voisine")
        rule.onNodeWithText("Montant (€)").performTextInput("2000")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().size == 2 && seen("Association Voisine") }
        // Only the lent loan was given an account, so the two loans carry a single allocation of
        // 1000. The borrowed loan adds none.
        assertEquals(listOf(1000.0), runBlocking { repo.getAllocationsByLoanIds(all().map { it.id }) }.values.flatten().map { it.amount })
        assertEquals(setOf(LoanDirection.OUTGOING, LoanDirection.INCOMING), all().map { it.direction }.toSet())
    }

    @Test fun editsAndDeletesLoan() {
        seed("Bilal"); seed("Samir")
        show("Samir")
        // The first Modifier and Supprimer buttons act on the first row shown. Deleting it leaves
        // one of the two seeded loans.
        rule.onAllNodesWithText("Modifier")[0].performClick()
        rule.onNodeWithText("Notes (optionnel)").performScrollTo().performTextInput("famille")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().any { it.notes == "famille" } }
        rule.onAllNodesWithText("Supprimer")[0].performClick()
        rule.until { all().size == 1 }
    }

    @Test fun addsRepaymentsRefusingExcessThenDeletesOne() {
        val id = seed("Yacine")
        show("Yacine")
        rule.onNodeWithText("Voir les remboursements").performClick()
        // 600 exceeds the 500 still owed on a fresh seeded loan, so the form warns before anything
        // is added.
        rule.onNodeWithText("Montant remboursé (€)").performTextInput("600")
        rule.onNodeWithText("Le montant dépasse le restant dû").assertExists()
        rule.onNodeWithText("Montant remboursé (€)").performTextReplacement("200")
        rule.onNodeWithText("— Sélectionner un compte —").performClick()
        rule.onNodeWithText("Projet Prêts").performScrollTo().performClick()
        rule.onAllNodesWithText("Ajouter remboursement").onLast().performClick()
        rule.until { runBlocking { repo.getRepayments(id) }.size == 1 }
        // The account chosen for the first repayment is not picked again for the second one.
        rule.onNodeWithText("Montant remboursé (€)").performTextInput("100")
        rule.onAllNodesWithText("Ajouter remboursement").onLast().performClick()
        rule.until { runBlocking { repo.getRepayments(id) }.size == 2 }
        // The loan rows also carry Supprimer. The last one belongs to the repayment list, and the
        // count falling to 1 confirms a repayment went.
        rule.onAllNodesWithText("Supprimer").onLast().performClick()
        rule.until { runBlocking { repo.getRepayments(id) }.size == 1 }
    }

    @Test fun marksRepaidRecordingTheRemainder() {
        val id = seed("Hakim")
        show("Hakim")
        rule.onNodeWithText("Marquer remboursé").performClick()
        rule.onNodeWithText("— Sélectionner un compte —").performClick()
        rule.onNodeWithText("Projet Prêts").performScrollTo().performClick()
        rule.onAllNodesWithText("Marquer remboursé").onLast().performClick()
        rule.until { all().single().status == LoanStatus.REPAID }
        // With no earlier repayments, marking the loan repaid records the whole 500 as repaid.
        assertEquals(500.0, runBlocking { repo.getTotalRepaid(id) }, 0.001)
    }

    @Test fun attachesAttestationToOrganisationLoan() {
        // The file is written under TestEnv.home so the picker has an existing path to return.
        val file = File(TestEnv.home, "attestation.pdf").apply { writeBytes(byteArrayOf(37, 80, 68, 70)) }
        loadKoinModules(module {
            // Delegation keeps AttachmentRepositoryImpl's behaviour for every member except the
            // picker, which returns the file's path instead of asking the user.
            single<AttachmentRepository> { object : AttachmentRepository by AttachmentRepositoryImpl() { override suspend fun pickJustificatifFile() = file.path } }
        })
        // An organisation loan without an attestation shows the "Attestation CAC non jointe"
        // notice. The notice must go once the file is attached and the loan saved.
        val id = seed("Mosquée Voisine", org = true)
        show("Attestation CAC non jointe")
        rule.onNodeWithText("Modifier").performClick()
        rule.onNodeWithText("Joindre un justificatif").performScrollTo().performClick()
        rule.until { seen("attestation.pdf") }
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { !seen("Attestation CAC non jointe") }
        // The attachment is stored under source "LOAN" and the loan's id, keeping the picked
        // file's name.
        assertEquals(listOf("attestation.pdf"), runBlocking { TestEnv.get<AttachmentRepository>().getForSource("LOAN", id) }.map { it.originalFileName })
    }

    @Test fun exportsLoans() {
        seed("Export")
        show("Export")
        rule.onNodeWithText("Exporter Excel").performClick()
        // The first click opens the export dialog and the last node with the same text confirms
        // it.
        rule.onAllNodesWithText("Exporter Excel").onLast().performClick()
        rule.until { seen("Fichier exporté avec succès") }
    }
}
