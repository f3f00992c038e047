/*
 * Drives MainSurface, the whole shell, through its start-up stages and main features. The tests
 * run in name order because they share state: b creates the admin account and password that c
 * later unlocks with, and later tests call LocalAuthManager.skip() to bypass the lock. Settings
 * are seeded by writing the properties file under the test home before the shell is composed.
 * shell() composes MainSurface with shared states for the database error, the retry key and the
 * search panel mode, which the tests read or set from outside the composition.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import ui.screen.until
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import auth.LocalAuthManager
import auth.SessionManager
import com.sun.net.httpserver.HttpServer
import db.DbMode
import java.io.File
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.Properties
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import model.AccountRole
import model.Alert
import model.AlertType
import model.DashboardStats
import model.Donor
import model.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runners.MethodSorters
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.dsl.module
import repository.AccountRepository
import repository.DashboardRepository
import repository.DonorRepository
import repository.SettingsRepository
import testsupport.TestEnv
import ui.component.SearchPanelMode

/** The shell as the window composes it (MainSurface), in order: gate, first admin, lock, then the layout. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ShellTest {
    @get:Rule val rule = createComposeRule()

    @Before fun start() = TestEnv.start()

    /**
     * The settings file that the shell reads, under the home folder TestEnv provides.
     */
    private val settingsFile get() = File(TestEnv.home, ".amanah-compta/settings.properties")

    /**
     * Loads the existing properties if there are any, overwrites only the given keys and writes
     * the file back, so the other settings survive.
     */
    private fun setProps(vararg kv: Pair<String, String>) {
        val p = Properties().apply { if (settingsFile.exists()) settingsFile.inputStream().use { load(it) } }
        kv.forEach { (k, v) -> p.setProperty(k, v) }
        settingsFile.parentFile.mkdirs()
        settingsFile.outputStream().use { p.store(it, null) }
    }

    private val dbError = mutableStateOf<String?>(null)
    private val retryKey = mutableStateOf(0)
    private val searchPanelMode = mutableStateOf(SearchPanelMode.NONE)

    private fun shell(activated: Boolean = true) {
        // The license state goes in a mutable reference the shell can replace, and its machine id
        // is the text test a waits for.
        val license = Ref.ObjectRef<LicenseState>().apply { element = LicenseState(activated, "MACHINE-42") }
        rule.setContent {
            // The DbMode pair starts as LOCAL with an empty second value, and the activation flag
            // follows the argument.
            MainSurface(dbError, retryKey, mutableStateOf(DbMode.LOCAL to ""), mutableStateOf(activated), mutableStateOf(false), license, searchPanelMode)
        }
    }

    /**
     * Waits until the text appears, or with gone set, until it disappears. Substring matching
     * finds text inside longer messages.
     */
    private fun ComposeContentTestRule.waitForText(text: String, gone: Boolean = false) =
        until { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() != gone }

    /**
     * A presence check that returns false on zero matches, where onNodeWithTag would fail.
     */
    private fun SemanticsNodeInteractionsProvider.has(tag: String) = onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    @Test fun a_licenceGateShowsMachineIdAndRefusesKey() {
        shell(activated = false)
        // Without activation the shell shows the gate with the machine id, and the main navigation
        // stays absent even after a key is refused.
        rule.waitForText("MACHINE-42")
        rule.onNodeWithTag("licenseKey").performTextInput("AAAA-BBBB-CCCC")
        rule.onNodeWithText("Activer").performClick()
        rule.waitForText("Clé invalide")
        assertTrue(!rule.has("nav:Tableau de bord"))
    }

    @Test fun b_firstStartCreatesTheAdminAccount() {
        // Marks local authentication as neither configured nor enabled, so the shell starts on the
        // first-admin setup.
        setProps("local_auth_configured" to "false", "local_auth_enabled" to "false")
        shell()
        rule.waitForText("Activer la protection")
        rule.onNodeWithTag("setupUser").performTextInput("tresorier")
        rule.onNodeWithTag("setupPass").performTextInput("secret1")
        // A confirmation that differs from the password first triggers the mismatch error; the
        // replacement then makes the two equal.
        rule.onNodeWithTag("setupConfirm").performTextInput("secret2")
        rule.onNodeWithTag("setupHint").performTextInput("le chat")
        rule.onNodeWithText("Activer la protection").performClick()
        rule.waitForText("Les mots de passe ne correspondent pas")
        rule.onNodeWithTag("setupConfirm").performTextReplacement("secret1")
        rule.onNodeWithText("Activer la protection").performClick()
        // Setup goes straight to the main layout, with the account stored as ADMIN and local
        // authentication now enabled.
        rule.until { rule.has("nav:Tableau de bord") }
        val admin = runBlocking { TestEnv.get<AccountRepository>().getByUsername("tresorier") }
        assertEquals(AccountRole.ADMIN, admin?.role)
        assertTrue(LocalAuthManager.isEnabled())
    }

    @Test fun c_lockScreenRefusesWrongPasswordThenOpens() {
        shell()
        // Relies on the account from test b, so the shell now starts locked.
        rule.waitForText("Accès verrouillé")
        // The account tag is clicked only if it is shown.
        if (rule.has("account:tresorier")) rule.onNodeWithTag("account:tresorier").performClick()
        rule.onNodeWithTag("lockPass").performTextInput("wrong")
        rule.onNodeWithText("Déverrouiller").performClick()
        rule.waitForText("Pseudo ou mot de passe incorrect")
        rule.onNodeWithTag("lockPass").performTextReplacement("secret1")
        rule.onNodeWithText("Déverrouiller").performClick()
        rule.until { rule.has("nav:Tableau de bord") }
        // The right password opens the layout and sets the session to that user.
        assertEquals("tresorier", SessionManager.currentSession?.username)
    }

    @Test fun d_railFollowsPermissionsAndAccountingModule() {
        LocalAuthManager.skip()
        // A GUEST session with no extra permissions. finally clears it, so later tests do not
        // inherit it.
        SessionManager.currentSession = UserSession("t", "invite", AccountRole.GUEST, emptyMap())
        try {
            shell()
            rule.until { rule.has("nav:Paramètres") }
            rule.onNodeWithTag("nav:Paramètres").performClick()
            rule.until { rule.has("nav:Signatures & tampons") }
            // The guest sees Signatures & tampons under settings, but not import or account
            // management.
            assertTrue(!rule.has("nav:Import Excel / CSV") && !rule.has("nav:Gestion des comptes"))
            rule.onNodeWithTag("nav:Comptabilité").performClick()
            rule.until { rule.has("nav:Annexe comptable") }
            // In the accounting group the guest gets the annex but not the journal.
            assertTrue(!rule.has("nav:Journal / Grand livre"))
            rule.onNodeWithTag("nav:Annexe comptable").performClick()
            // The screen title's semantics config is turned into text to check which screen
            // opened.
            rule.until { rule.onNodeWithTag("screenTitle").fetchSemanticsNode().config.toString().contains("Annexe comptable") }
        } finally {
            SessionManager.currentSession = null
        }
    }

    @Test fun e_languageSwitchRereadsSettings() {
        LocalAuthManager.skip()
        shell()
        rule.until { rule.has("lang:EN") }
        rule.onNodeWithTag("lang:EN").performClick()
        rule.until { rule.has("nav:Dashboard") }
        // The language chosen in the shell is written to the settings, and the navigation labels
        // switch to English.
        assertEquals("EN", runBlocking { TestEnv.get<SettingsRepository>().getSettings().appLanguage })
        rule.onNodeWithTag("lang:FR").performClick()
        rule.until { rule.has("nav:Tableau de bord") }
    }

    @Test fun f_globalSearchOpensTheHitsScreen() {
        LocalAuthManager.skip()
        // Inserts a donor that the global search should find from part of the last name.
        runBlocking { TestEnv.get<DonorRepository>().insert(Donor(firstName = "Yasmina", lastName = "Zerrouki")) }
        shell()
        rule.until { rule.has("nav:Tableau de bord") }
        // Sets the shared mode state directly, without a keyboard shortcut.
        searchPanelMode.value = SearchPanelMode.GLOBAL
        rule.until { rule.has("searchQuery") }
        rule.onNodeWithTag("searchQuery").performTextInput("zerrou")
        rule.waitForText("Yasmina")
        rule.onAllNodesWithText("Yasmina", substring = true)[0].performClick()
        // Clicking a hit closes the panel and opens the donors screen.
        rule.until { searchPanelMode.value == SearchPanelMode.NONE }
        rule.until { rule.onNodeWithTag("screenTitle").fetchSemanticsNode().config.toString().contains("Donateurs") }
        // The page search of the screen now open: hits grouped by the field that matched.
        searchPanelMode.value = SearchPanelMode.PAGE
        rule.until { rule.has("searchQuery") }
        rule.onNodeWithTag("searchQuery").performTextInput("yasm")
        rule.waitForText("Yasmina")
        // The Donors screen lists the donor too: the hit is the clickable one in the panel, on the right.
        val hits = rule.onAllNodes(hasText("Yasmina", substring = true) and hasClickAction())
        // Among the clickable matches, picks the one furthest right, judged by its left edge in
        // root coordinates.
        hits[hits.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.left }.index].performClick()
        rule.until { searchPanelMode.value == SearchPanelMode.NONE }
    }

    @Test fun g_bannersShowUpdateAndActOnAlerts() {
        LocalAuthManager.skip()
        // A local HTTP server on a free port serves an update feed announcing a newer version.
        val feed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/latest.json") { ex ->
                val body = """{"latestVersion":"9.9.9","downloadUrl":"http://127.0.0.1/amanah.zip"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // Points the shell's update check at the local feed.
        setProps("update_feed_url" to "http://127.0.0.1:${feed.address.port}/latest.json")
        val alerts = module {
            // A replacement DashboardRepository that returns three fixed alerts, and only the
            // first two are expected in the banner.
            single<DashboardRepository> {
                object : DashboardRepository {
                    override suspend fun getStats() = DashboardStats(alerts = listOf(
                        Alert(AlertType.CAC_THRESHOLD_DONATIONS, "Seuil CAC atteint"),
                        Alert(AlertType.FOREIGN_DONATIONS_THRESHOLD, "Financement étranger"),
                        Alert(AlertType.CASH_NOT_DEPOSITED, "Pas dans la bannière"),
                    ))
                }
            }
        }
        loadKoinModules(alerts)
        try {
            shell()
            rule.waitForText("Une nouvelle version d'Amanah Compta est disponible (9.9.9)")
            rule.waitForText("Seuil CAC atteint")
            // The cash-not-deposited alert is left out of the banner.
            assertTrue(rule.onAllNodesWithText("Pas dans la bannière").fetchSemanticsNodes().isEmpty())
            // Declaring from the banner records the current year in the settings.
            rule.onNodeWithText("Déclarer").performClick()
            val year = Calendar.getInstance().get(Calendar.YEAR)
            val settings = TestEnv.get<SettingsRepository>()
            rule.until { runBlocking { year in settings.getSettings().declaredForeignFundingYears } }
            rule.onNodeWithText("Déclarer la certification").performClick()
            // Certification from the banner needs a confirm step before a date is stored.
            rule.onNodeWithText("Confirmer").performClick()
            rule.until { runBlocking { settings.getSettings().commissaireAuxComptesCertifiedAt != null } }
        } finally {
            unloadKoinModules(alerts)
            loadKoinModules(di.appModule) // unloading took the program's own DashboardRepository with it
            feed.stop(0)
        }
    }

    @Test fun h_brokenDatabaseShowsErrorThenRetryStarts() {
        LocalAuthManager.skip()
        val broken = File(TestEnv.home, "broken").apply { File(this, ".amanah-compta").mkdirs() }
        // Fills the database file with 4096 generated bytes, and the test expects the shell to
        // fail to open it.
        File(broken, ".amanah-compta/amanah.mv.db").writeBytes(ByteArray(4096) { (it * 31).toByte() })
        // The shell now reads from the broken folder, so start-up should report an error. finally
        // restores the test home.
        System.setProperty("user.home", broken.path)
        LocalAuthManager.skip()
        try {
            shell()
            rule.waitForText("Erreur")
            // The error text names the database file.
            assertTrue(dbError.value!!.contains("amanah.mv.db"))
        } finally {
            System.setProperty("user.home", TestEnv.home)
        }
        // With the home restored, retry starts the shell again and the error clears.
        rule.onNodeWithText("Actualiser").performClick()
        rule.until { dbError.value == null && rule.has("nav:Tableau de bord") }
    }
}
