/*
 * Drives the settings screen to save language, font size, certification and declarations, and to
 * reset one year of data and export everything. JUnit makes a new instance for each test, so
 * keep() reads the settings at the start of every test and restore() writes them back afterwards.
 * Controls are found by their FR labels. click() takes the last node carrying a text, scrolled
 * into view, because the same text can match several nodes.
 */
package ui.screen

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import i18n.FR
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import model.Donation
import model.DonationCategory
import model.PaymentMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.DonationRepository
import repository.SettingsRepository
import testsupport.TestEnv
import unnamed.Screen

class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()

    private val settings get() = runBlocking { TestEnv.get<SettingsRepository>().getSettings() }
    /**
     * Lazy, so TestEnv.start() and the read both happen the first time keep() touches the value.
     */
    private val before by lazy { TestEnv.start(); settings }

    /** The other tests find the settings as they were. */
    @Before fun keep() { before }
    @After fun restore() = runBlocking { TestEnv.get<SettingsRepository>().saveSettings(before) }
    /**
     * Indexes with the node count minus one, so when nothing matches it throws rather than
     * returning nothing.
     */
    private fun SemanticsNodeInteractionCollection.last(): SemanticsNodeInteraction = this[fetchSemanticsNodes().size - 1]
    private fun click(text: String) = rule.onAllNodes(hasText(text)).last().performScrollTo().performClick()

    @Test
    fun savesSettingsAndDeclarations() {
        var changed = 0
        // Counts the shell callbacks, so the test can check that a save fires the callback exactly
        // once.
        rule.hostScreen(Screen.Settings, onSettingsChanged = { changed++ })
        rule.waitForText(FR.mosqueNameLabel)
        // Language and font size, which the shell reads again through onSettingsChanged.
        click("English")
        click(FR.large)
        // Unlike click(), this takes the first save node.
        rule.onAllNodes(hasText(FR.save))[0].performScrollTo().performClick()
        rule.waitForText(FR.saved)
        // Language and font size are stored as the codes EN and LARGE.
        assertEquals("EN" to "LARGE", settings.appLanguage to settings.fontSize)
        assertEquals(1, changed)

        // A client needs its server's address: a blank one is refused and nothing is saved.
        click(FR.useAsNetworkClient)
        // With network client turned on and no server address, the save shows an error and dbMode
        // stays LOCAL.
        click(FR.save)
        rule.waitForText(FR.localAuthFieldsRequiredError)
        assertEquals("LOCAL", settings.dbMode)

        // CAC certification: an impossible date cannot be confirmed, a real one is saved.
        click(FR.commissaireAuxComptesCertifyButton)
        // A day that does not exist in its month keeps the confirm button disabled.
        rule.onNodeWithText(FR.cacCertificationDateLabel).performTextReplacement("31/02/2025")
        rule.onNodeWithText(FR.cacCertifyConfirmButton).assertIsNotEnabled()
        rule.onNodeWithText(FR.cacCertificationDateLabel).performTextReplacement("15/03/2025")
        rule.onNodeWithText(FR.cacCertifyConfirmButton).performClick()
        // The stored value must equal what parseCertificationDate makes of the same text.
        rule.waitFor { TestEnv.get<SettingsRepository>().getSettings().commissaireAuxComptesCertifiedAt == parseCertificationDate("15/03/2025") }

        click(FR.foreignFundingDeclareButton)
        rule.onNodeWithText(FR.foreignFundingDeclareConfirmButton).performClick()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The declaration is recorded under the current calendar year.
        rule.waitFor { year in TestEnv.get<SettingsRepository>().getSettings().declaredForeignFundingYears }
    }

    @Test
    fun resetsOneYearAndExportsAll() {
        TestEnv.start()
        val donations = TestEnv.get<DonationRepository>()
        // clear() drops the current time fields, so the result is midnight of a fixed day in the
        // given year.
        fun at(year: Int) = Calendar.getInstance().apply { clear(); set(year, 5, 1) }.timeInMillis
        runBlocking {
            // Two donations fall in the first year and one in the next, and their notes let the
            // checks tell them apart.
            listOf(2014, 2014, 2015).forEach { y ->
                donations.insert(Donation(isAnonymous = true, notes = "reset $y", amount = 10.0, date = at(y), paymentMethod = PaymentMethod.CHECK, category = DonationCategory.GENERAL))
            }
        }
        val alerts = mutableStateOf(0)
        rule.hostScreen(Screen.Settings, alertsRefreshKey = alerts)
        rule.waitForText(FR.mosqueNameLabel)
        click(FR.resetButton)
        rule.onNodeWithText(FR.resetByYear).performClick()
        rule.onNodeWithText(FR.selectYear).performTextReplacement("2014")
        rule.onNodeWithText(FR.resetConfirmButton).performClick()
        // Only the chosen year is reset, so the other year's donation stays.
        rule.waitFor { donations.getAll().none { it.notes == "reset 2014" } }
        assertTrue(runBlocking { donations.getAll().any { it.notes == "reset 2015" } })

        click(FR.exportAll)
        // The first click opens a step that shows the same label again, and the last matching node
        // is the one that starts the export.
        rule.onAllNodes(hasText(FR.exportAll)).last().performClick()
        rule.waitForText(FR.exportSuccess)
        // Success is checked on disk: at least one .xlsx file must be in the export folder under
        // the test home.
        assertTrue(File(TestEnv.home, "Amanah Compta/Excel/Général").listFiles()!!.any { it.name.endsWith(".xlsx") })
    }
}
