/*
 * Drives the Annexe screen for year 2047, checking each step in its repository. It saves the
 * year's declaration, then adds two related-party transactions and deletes one. It adds a
 * commitment given to a third party and exports the PDF. Rows are read back by year, so only that
 * year's data is counted.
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
import model.EngagementType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import repository.AnnexeRepository
import repository.EngagementHorsBilanRepository
import repository.PartieLieeRepository
import testsupport.TestEnv
import unnamed.Screen

class AnnexeScreenTest {
    @get:Rule val rule = createComposeRule()
    private val year = 2047
    /**
     * Waits until at least one node contains the text as a substring.
     */
    private fun waitText(text: String) =
        rule.until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun declarationPartiesCommitmentsAndPdfOfOneYear() {
        TestEnv.start()
        val parties = TestEnv.get<PartieLieeRepository>()
        val engagements = TestEnv.get<EngagementHorsBilanRepository>()
        rule.hostScreen(Screen.Annexe)
        // A year that is not a number must leave the save button disabled; only then is the real
        // year typed.
        rule.onNodeWithText("Exercice").performTextReplacement("20x1")
        rule.onNodeWithText("Enregistrer la déclaration").assertIsNotEnabled()
        rule.onNodeWithText("Exercice").performTextReplacement("$year")

        rule.onNodeWithText("Faits marquants et activités de l'exercice").performTextInput("Cours du week-end")
        rule.onNodeWithText("Rémunérations des dirigeants").performTextInput("1200")
        rule.onNodeWithText("Enregistrer la déclaration").performClick()
        // until polls the repository until the declaration is stored, and only then is the amount
        // read.
        rule.until { runBlocking { TestEnv.get<AnnexeRepository>().getDeclaration(year) } != null }
        assertEquals(1200.0, runBlocking { TestEnv.get<AnnexeRepository>().getDeclaration(year)!!.remunerationsDirigeants }, 0.001)

        for ((tiers, amount) in listOf("Président" to "300", "Trésorier" to "150")) {
            // Two fields are labelled Tiers, one in each form. Index 0 is the related-party field;
            // index 1, used below, is the commitment field.
            rule.onAllNodesWithText("Tiers")[0].performTextInput(tiers)
            rule.onNodeWithText("Nature de la transaction").performTextInput("Prêt de salle")
            rule.onNodeWithText("Montant").performTextInput(amount)
            rule.onNodeWithText("Nouvelle transaction").performClick()
            waitText(tiers)
        }
        // The two transactions sum to 300 + 150 = 450.
        assertEquals(450.0, runBlocking { parties.getByYear(year) }.sumOf { it.montant }, 0.001)
        // The first Supprimer removes one of the two transactions, so one row remains.
        rule.onAllNodesWithText("Supprimer")[0].performClick()
        rule.until { runBlocking { parties.getByYear(year) }.size == 1 }

        rule.onNodeWithText("Donné").performClick()
        rule.onAllNodesWithText("Tiers")[1].performTextInput("Mairie")
        rule.onNodeWithText("Description de l'engagement").performTextInput("Caution bancaire")
        rule.onNodeWithText("Montant estimé").performTextInput("5000")
        rule.onNodeWithText("Nouvel engagement").performClick()
        rule.until { runBlocking { engagements.getByYear(year) }.isNotEmpty() }
        assertEquals(EngagementType.DONNE, runBlocking { engagements.getByYear(year) }.single().type)

        rule.onNodeWithText("Générer l'annexe (PDF)").performClick()
        waitText("Fichier exporté avec succès")
        // The whole temporary home is walked, and exactly one PDF whose name contains the year
        // must be found.
        val pdfs = File(System.getProperty("user.home")).walk().filter { it.extension == "pdf" && "$year" in it.name }.toList()
        assertEquals(1, pdfs.size)
    }
}
