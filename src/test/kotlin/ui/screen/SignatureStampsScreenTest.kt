/*
 * Tests the screen that manages signature and stamp images, and the dialog that picks one stamp
 * for each slot. Each test empties SignatureStampRepository and inserts stamps backed by small PNG
 * files made by png(). It then works through the UI by FR labels and polls the repository with
 * waitFor. The rules under test: the first stamp of a type becomes that type's default, another
 * stamp can take the default over, and the picker preselects each type's default.
 */
package ui.screen

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import i18n.FR
import i18n.LocalStrings
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import model.SignatureStampType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import repository.SignatureStampRepository
import testsupport.TestEnv
import ui.component.SignatureSlot
import unnamed.Screen

class SignatureStampsScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Writes a blank 4 by 4 RGB image to a new temp file and returns its path.
     */
    private fun png(): String = File.createTempFile("sig", ".png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.path

    @Test
    fun setsTheDefaultAndDeletes() {
        TestEnv.start()
        val repo = TestEnv.get<SignatureStampRepository>()
        val (first, second) = runBlocking {
            repo.getAll().forEach { repo.delete(it.id) }
            repo.insert("Président", SignatureStampType.SIGNATURE, png()) to repo.insert("Trésorier", SignatureStampType.SIGNATURE, png())
        }
        rule.hostScreen(Screen.SignatureStamps)
        rule.waitForText("Trésorier")
        // The first of its type is the default; the second takes it over.
        rule.onNodeWithText(FR.setAsDefaultAction).performClick()
        // onNodeWithText needs exactly one match, so only one stamp offers this action, and after
        // the click the second stamp is the default.
        rule.waitFor { repo.getDefault(SignatureStampType.SIGNATURE)?.id == second.id }
        // The delete at index 0 and the one at index 2 together remove the first stamp, leaving
        // only the second, as the next check shows.
        rule.onAllNodes(hasText(FR.delete))[0].performClick()
        rule.onAllNodes(hasText(FR.delete))[2].performClick()
        rule.waitFor { repo.getAll().map { it.id } == listOf(second.id) }
        assertEquals(null, runBlocking { repo.getById(first.id) })
    }

    @Test
    fun slotPickerPreselectsTheDefaultOfEachType() {
        TestEnv.start()
        val repo = TestEnv.get<SignatureStampRepository>()
        val stamps = runBlocking {
            repo.getAll().forEach { repo.delete(it.id) }
            repo.insert("Signature", SignatureStampType.SIGNATURE, png())
            repo.insert("Cachet", SignatureStampType.TAMPON, png())
            repo.getAll()
        }
        var chosen: List<Int?>? = null
        rule.setContent {
            CompositionLocalProvider(LocalStrings provides FR) {
                SignatureSlotPickerDialog(
                    listOf(SignatureSlot(FR.validator1SignatureLabel, SignatureStampType.SIGNATURE), SignatureSlot(FR.validator2SignatureLabel, SignatureStampType.SIGNATURE),
                        SignatureSlot(FR.stampFieldLabel, SignatureStampType.TAMPON)),
                    stamps, { chosen = it }, {},
                )
            }
        }
        // The second node with the text Signature opens the second slot's choice. Setting it to
        // none leaves the other two slots on their defaults.
        rule.onAllNodes(hasText("Signature"))[1].performClick()
        rule.onNodeWithText(FR.noneOption).performClick()
        rule.onNodeWithText(FR.generateConfirmAction).performClick()
        // Each type has exactly one stamp, so single finds its id. The expected list follows the
        // three slots, with the middle slot cleared to null.
        val (sig, tampon) = SignatureStampType.entries.map { t -> stamps.single { it.type == t }.id }
        assertEquals(listOf(sig, null, tampon), chosen)
    }
}
