/*
 * Checks the treasury screen's filter by account type and its detail view for one account. The
 * accounts are set up through VirtualAccountRepository before the screen is shown. rule.show
 * returns the host, and the test sets the host's treasuryAccountType and treasuryAccountId states
 * directly to choose what the screen displays.
 */
package ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.VirtualAccountType
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen

class TreasuryScreenTest {
    @get:Rule val rule = createComposeRule()
    private val va get() = TestEnv.get<VirtualAccountRepository>()

    @Before fun start() = TestEnv.start()

    @Test
    fun filtersByTypeWarnsOfANegativeBalanceAndClearsTheFilter() {
        runBlocking {
            val neg = va.getOrCreate(VirtualAccountType.PROJECT, "T_NEG", "Projet trésorerie négatif")
            // The debit of 50 is there to leave this account negative, so the warning appears.
            va.debit(neg.id, 50.0, "TEST", 1, "Achat", System.currentTimeMillis())
            val other = va.getOrCreate(VirtualAccountType.INTEREST, "T_INT", "Intérêts trésorerie")
            va.credit(other.id, 12.0, "TEST", 2, "Intérêts", System.currentTimeMillis())
        }
        val host = rule.show(Screen.Treasury)
        host.treasuryAccountType.value = VirtualAccountType.PROJECT
        rule.waitForText("Projet trésorerie négatif")
        rule.onNodeWithText(FR.negativeAccountsWarning).assertExists()
        // With the PROJECT filter the INTEREST account is hidden. The all button then clears the
        // filter and brings it back.
        rule.onNodeWithText("Intérêts trésorerie").assertDoesNotExist()
        rule.onNodeWithText(FR.all).performClick()
        rule.waitForText("Intérêts trésorerie")
    }

    @Test
    fun showsTheTransactionsOfOneAccountWithMoreOnDemand() {
        val id = runBlocking {
            val acc = va.getOrCreate(VirtualAccountType.COTISATION, "T_MANY", "Compte aux 22 mouvements")
            // 22 credits of 1 make the 22,00 € total, and each credit carries its own source id
            // and numbered label.
            repeat(22) { va.credit(acc.id, 1.0, "TEST", 100 + it, "Versement $it", System.currentTimeMillis()) }
            acc.id
        }
        val host = rule.show(Screen.Treasury)
        host.treasuryAccountId.value = id
        rule.waitForText("22,00 €")
        rule.onNodeWithText(FR.detail).performClick()
        // The detail first offers 2 more transactions behind a button. Once they are loaded,
        // Versement 0 shows and the button is gone.
        rule.waitForText("2 ${FR.moreTransactions}")
        rule.onNodeWithText("2 ${FR.moreTransactions}").performClick()
        rule.waitForText("Versement 0")
        rule.onNodeWithText("2 ${FR.moreTransactions}").assertDoesNotExist()
    }
}
