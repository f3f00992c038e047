/*
 * Exercises the collections screen with Compose UI tests and checks the results through
 * CollectionRepository. Each test starts TestEnv and deletes every collection first, so all()
 * holds only the rows a test seeds or enters. seed stores a collection with 10 in coins and 5 by
 * card. showAndWait hosts the screen and waits for a given text, because rows render only after
 * the screen loads.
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
import model.DonationCategory
import model.MosqueeCollection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.CollectionRepository
import testsupport.TestEnv
import unnamed.Screen

class CollectionsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val repo get() = TestEnv.get<CollectionRepository>()
    private fun all() = runBlocking { repo.getAll() }
    /**
     * The date defaults to the current time, so seeded rows fall in the present year unless a date
     * is passed.
     */
    private fun seed(name: String, date: Long = System.currentTimeMillis(), coins: Double = 10.0) =
        runBlocking { repo.insert(MosqueeCollection(eventName = name, date = date, amountCoins = coins, amountCard = 5.0)) }

    @Before fun clean() { TestEnv.start(); runBlocking { repo.deleteAll() } }

    private fun showAndWait(text: String) {
        rule.hostScreen(Screen.Collections)
        rule.until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun createsCollectionAndFundraiserRefusingEmptyName() {
        rule.hostScreen(Screen.Collections)
        rule.onNodeWithText("+ Nouvelle collecte").performClick()
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        rule.onNodeWithText("Nom de l'événement").performTextInput("Vendredi")
        // The comma decimal is accepted: 12,5 is stored, and the total assertion below expects
        // 12.5 from the coins alone.
        rule.onNodeWithText("Pièces (€)").performTextInput("12,5")
        rule.onNodeWithText("Validateur 1").performTextInput("Ali")
        rule.onNodeWithText("Validateur 2").performTextInput("Omar")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().size == 1 }
        rule.onNodeWithText("+ Nouvelle campagne de fonds").performClick()
        rule.onNodeWithText("Nom de l'événement").performTextInput("Toiture")
        rule.onNodeWithText("Billets (€)").performTextInput("200")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().size == 2 }
        val byName = all().associateBy { it.eventName }
        assertEquals(12.5, byName.getValue("Vendredi").total, 0.001)
        // Filling both validators marks the collection validated, and the fundraiser form stores
        // category PROJECT. The fundraiser, saved without validators, is the single "Non validé"
        // row checked next.
        assertTrue(byName.getValue("Vendredi").isValidated)
        assertEquals(DonationCategory.PROJECT, byName.getValue("Toiture").category)
        rule.until { rule.onAllNodesWithText("Non validé", substring = true).fetchSemanticsNodes().size == 1 }
    }

    @Test fun editsCollection() {
        seed("Aïd")
        showAndWait("Aïd")
        rule.onNodeWithText("Modifier").performClick()
        rule.onNodeWithText("Responsable").performTextInput("Yusuf")
        rule.onNodeWithText("Enregistrer").performClick()
        rule.until { all().single().responsible == "Yusuf" }
    }

    @Test fun marksDeposited() {
        seed("Ramadan")
        showAndWait("Ramadan")
        rule.onNodeWithText("Marquer déposé").performClick()
        rule.until { all().single().isDeposited }
        rule.until { rule.onAllNodesWithText("Déposé", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun deletesFromDetailAndFromForm() {
        seed("Un"); seed("Deux")
        showAndWait("Deux")
        rule.onNodeWithText("Un").performClick()
        rule.onNodeWithText("Supprimer").performClick()
        rule.until { all().map { it.eventName } == listOf("Deux") }
        // After the first delete, the remaining collection is removed through its edit form
        // instead of the detail view.
        rule.onNodeWithText("Modifier").performClick()
        rule.onNodeWithText("Supprimer").performClick()
        rule.until { all().isEmpty() }
    }

    @Test fun resetsOneYearOnly() {
        // Calendar months are zero-based, so month 5 is June, and the row falls in 2020.
        val old = java.util.Calendar.getInstance().apply { set(2020, 5, 1) }.timeInMillis
        seed("Ancienne", old); seed("Récente")
        showAndWait("Ancienne")
        rule.onNodeWithText("Réinitialiser").performClick()
        rule.onNodeWithText("Par année").performClick()
        // The year field starts at the current year; replacing it with 2020 limits the reset to
        // that year, so only the recent row survives.
        rule.onNodeWithText(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).toString()).performTextReplacement("2020")
        rule.onNodeWithText("Confirmer la suppression").performClick()
        rule.until { all().map { it.eventName } == listOf("Récente") }
    }

    @Test fun writesSheetPdfAndExport() {
        seed("Jumu'a")
        showAndWait("Jumu'a")
        rule.onNodeWithText("Feuille PDF").performClick()
        rule.onNodeWithText("Générer").performClick()
        val pdfDir = File(TestEnv.home, "Amanah Compta/PDF")
        // The apostrophe in the event name becomes an underscore in the PDF file name.
        rule.until { pdfDir.listFiles()?.any { it.name.startsWith("collecte-Jumu_a") } == true }
        rule.onNodeWithText("Exporter Excel").performClick()
        // The first node is the button that opened the export dialog; index 1 is the dialog's
        // confirm button, which has the same label.
        rule.onAllNodesWithText("Exporter Excel")[1].performClick()
        rule.until { rule.onAllNodesWithText("Fichier exporté avec succès").fetchSemanticsNodes().isNotEmpty() }
    }
}
