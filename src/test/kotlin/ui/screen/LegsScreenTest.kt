/*
 * Drives the bequest screen through the Compose test rule and checks the virtual account balance
 * that entries, a cession and a deletion leave behind. It then checks the same cession rules
 * directly on the repository. The UI test shares one account between a cash bequest and an asset
 * to cede, so each balance assertion is a running total: 20 000 after entry, 35 000 after the
 * cession, and 15 000 once the cash bequest is deleted. Mistaken entries are cancelled, so they
 * leave no record behind.
 */
package ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.LegsDonation
import model.LegsType
import model.VirtualAccountType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import repository.LegsRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen

class LegsScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * True as soon as any node contains the text, so it can serve as a polling condition for until
     * without failing while the screen is still updating.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun entersTwoLegsRefusesALockedYearCedesTheAssetAndDeletes() {
        TestEnv.start()
        // Sets up the locked year that the entry dated 10/10/2019 below is expected to run into.
        lockYear2019()
        val repo = TestEnv.get<LegsRepository>()
        val vaRepo = TestEnv.get<VirtualAccountRepository>()
        val va = runBlocking { vaRepo.getOrCreate(VirtualAccountType.PROJECT, "LEGS_UI", "Compte Legs") }
        rule.hostScreen(Screen.Legs)
        // Fills and submits one bequest form with a value of 20 000 and the same account every
        // time; a null date keeps the form's default reception date, so only the last two calls
        // type one.
        fun enter(type: LegsType, label: String, date: String?) {
            rule.onNodeWithText(FR.newLegs).performClick()
            // The type label is matched together with a click action so that only the selectable
            // option is clicked, not other text carrying the same label.
            rule.onNode(hasText(type.label) and hasClickAction()).performClick()
            rule.onNodeWithText(FR.legsLabelField).performTextInput(label)
            rule.onNodeWithText(FR.legsDonorField).performTextInput("M. Haddad")
            rule.onNodeWithText(FR.legsValueField).performTextInput("20000")
            if (date != null) {
                rule.onNodeWithText(FR.legsReceptionDateField).performTextClearance()
                rule.onNodeWithText(FR.legsReceptionDateField).performTextInput(date)
            }
            // The dash marks the account field while no account is chosen; the field is scrolled
            // into view first so the click reaches it.
            rule.onNodeWithText("${FR.legsReceptionAccountField} : —").performScrollTo().performClick()
            // The account name can match more than one node, so the last match is clicked.
            rule.onAllNodesWithText("Compte Legs").onLast().performClick()
            rule.onNodeWithText(FR.save).performClick()
        }
        enter(LegsType.LEGS_ESPECES, "LegsEspeces", null)
        rule.until { shows("LegsEspeces") }
        // Both entries carry 20 000, yet the balance below is 20 000, not 40 000: entering an
        // asset to cede credits nothing until it is ceded.
        enter(LegsType.LEGS_BIEN_A_CEDER, "LegsMaison", null)
        rule.until { shows("LegsMaison") }
        // The cash bequest credits its account.
        assertEquals(20000.0, runBlocking { vaRepo.getBalance(va.id) }, 0.001)
        // Mistake: received in the locked year 2019.
        enter(LegsType.LEGS_ESPECES, "LegsAncien", "10/10/2019")
        // The refusal shows an error dialog; after OK the form stays open and has to be cancelled.
        rule.until { shows(FR.errorTitle) }
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText(FR.cancel).performClick()
        // Mistake: a two-digit year is no date, so the form cannot be saved.
        enter(LegsType.LEGS_ESPECES, "LegsAnNeuf", "10/10/24")
        // A two-digit year fails as a date, so save stays disabled and nothing reaches the
        // repository.
        rule.onNodeWithText(FR.save).assertIsNotEnabled()
        rule.onNodeWithText(FR.cancel).performClick()
        // Cede the asset for 15 000 to the account.
        rule.onNodeWithText("LegsMaison", substring = true).performClick()
        rule.onNodeWithText(FR.modify).performClick()
        rule.onNodeWithText(FR.legsDonorField).performTextClearance()
        rule.onNodeWithText(FR.legsDonorField).performTextInput("Mme Haddad")
        rule.onNodeWithText(FR.save).performClick()
        // Waits on the repository rather than the screen, so the cession below starts from the
        // saved edit.
        rule.until { runBlocking { repo.getAll() }.any { it.libelle == "LegsMaison" && it.donateurTestateur == "Mme Haddad" } }
        rule.onNodeWithText(FR.legsCederButton).performClick()
        rule.onNodeWithText(FR.legsCessionPriceField).performTextClearance()
        rule.onNodeWithText(FR.legsCessionPriceField).performTextInput("15000")
        // The cession account starts on the bequest's reception account, so no account has to be
        // picked.
        rule.onNodeWithText("${FR.legsCessionAccountField} : Compte Legs").assertExists()
        rule.onNodeWithText(FR.validate).performClick()
        rule.until { shows(FR.legsAlreadyCededBadge) }
        // 20 000 from the cash bequest plus the 15 000 cession price.
        assertEquals(35000.0, runBlocking { vaRepo.getBalance(va.id) }, 0.001)
        // Delete the cash bequest: its credit goes with it.
        rule.onNodeWithText("LegsEspeces", substring = true).performClick()
        rule.onNodeWithText(FR.delete).performClick()
        rule.until { runBlocking { repo.getAll() }.none { it.libelle == "LegsEspeces" } }
        // 35 000 minus the deleted 20 000 leaves only the cession.
        assertEquals(15000.0, runBlocking { vaRepo.getBalance(va.id) }, 0.001)
    }

    @Test
    fun aCessionBeforeTheReceptionIsRefusedAndOnlyAnAssetToCedeIsCeded() = runBlocking {
        TestEnv.start()
        val repo = TestEnv.get<LegsRepository>()
        val vaRepo = TestEnv.get<VirtualAccountRepository>()
        val va = vaRepo.getOrCreate(VirtualAccountType.PROJECT, "LEGS_RULE", "Legs règle")
        val day = 1_718_000_000_000L
        val asset = repo.insert(LegsDonation(type = LegsType.LEGS_BIEN_A_CEDER, libelle = "Terrain", donateurTestateur = "X", dateReception = day, valeur = 5000.0))
        // A cession dated one day (86 400 000 ms) before reception throws IllegalStateException,
        // which runCatching captures.
        assertTrue(runCatching { repo.cederBien(asset, day - 86_400_000L, 4000.0, va.id) }.exceptionOrNull() is IllegalStateException)
        val cash = repo.insert(LegsDonation(type = LegsType.LEGS_ESPECES, libelle = "Espèces", donateurTestateur = "X", dateReception = day, valeur = 100.0))
        // Ceding a cash bequest throws nothing and records no cession date.
        repo.cederBien(cash, day, 4000.0, va.id)
        assertEquals(null, repo.getById(cash)!!.dateCession)
        repo.cederBien(asset, day, 4000.0, va.id)
        // Only the asset's cession credits the account; the cash row names no account.
        assertEquals(4000.0, vaRepo.getBalance(va.id), 0.001)
        repo.delete(asset)
        repo.delete(cash)
        // Deleting the ceded asset takes back its 4 000 credit, so the account returns to zero.
        assertEquals(0.0, vaRepo.getBalance(va.id), 0.001)
    }
}
