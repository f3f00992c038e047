/*
 * Drives the journal screen as a user would, then checks the outcome directly in the accounting
 * and fiscal-year repositories that TestEnv provides. Each UI test starts TestEnv and may seed
 * entries through record. It then hosts Screen.Journal, clicks or types into nodes found by their
 * French labels, and waits with until, waitText or scrollTo before reading the repositories.
 * scrollTo keeps retrying because the journal list only holds its items once they have loaded. The
 * last test calls the repositories alone and pins the balance and locking rules that the screens
 * report as errors.
 */
package ui.screen

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.Calendar
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import model.JournalLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import repository.AccountingRepository
import repository.FiscalYearRepository
import testsupport.TestEnv
import unnamed.Screen

class JournalScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Custom getters resolve the repository on every read, so each test reaches the instance set
     * up by its own TestEnv.start() call rather than one captured when the class was built.
     */
    private val accounting get() = TestEnv.get<AccountingRepository>()
    private val years get() = TestEnv.get<FiscalYearRepository>()

    /**
     * clear() wipes every Calendar field before set, so the time of day is midnight and each run
     * gets the same value. For example, dayIn(2024) is always midnight on 10 March 2024 in the
     * default time zone.
     */
    private fun dayIn(year: Int) = Calendar.getInstance().apply { clear(); set(year, Calendar.MARCH, 10) }.timeInMillis
    /**
     * Reads every entry and keeps those with the piece reference. runBlocking lets the plain test
     * body and the until lambdas call the suspending repository.
     */
    private fun entries(pieceRef: String) = runBlocking { accounting.getEntries().filter { it.pieceRef == pieceRef } }
    /**
     * Writes a balanced two-line entry in the OD journal: the amount is debited to 512001 and
     * credited to 756000. Calling it twice with one pieceRef gives two entries that share a piece.
     */
    private fun record(year: Int, pieceRef: String, label: String, amount: Double = 40.0) = runBlocking {
        accounting.recordEntry("OD", dayIn(year), pieceRef, label, listOf(
            JournalLine(accountNumber = "512001", accountLabel = "Banque", debit = amount, label = label),
            JournalLine(accountNumber = "756000", accountLabel = "Cotisations", credit = amount, label = label),
        ))
    }
    private fun waitText(text: String) = rule.waitForText(text)
    /** Scrolls the journal's list to the item matching [matcher], once it is loaded. */
    private fun scrollTo(matcher: SemanticsMatcher) =
        rule.until { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess }

    /**
     * The first two saves must succeed. The third is unbalanced and the fourth puts a debit and a
     * credit on one line, and neither may reach the repository.
     */
    @Test fun manualEntryIsSavedWhenBalancedAndRefusedOtherwise() {
        TestEnv.start()
        rule.hostScreen(Screen.Journal)
        // Fills the form's first line as 512001 with the debit and its second line as 706000.
        // creditLine picks which "Crédit" field gets the credit: 1 is the second line and 0 is the
        // first line, beside its own debit.
        fun fill(piece: String, label: String, debit: String, credit: String, creditLine: Int = 1) {
            rule.onNodeWithText("Nouvelle écriture manuelle").performClick()
            rule.onNodeWithText("Référence pièce").performTextInput(piece)
            rule.onNodeWithText("Libellé de l'écriture").performTextInput(label)
            val accounts = rule.onAllNodesWithText("Numéro de compte (plan comptable)")
            accounts[0].performTextInput("512001"); accounts[1].performTextInput("706000")
            rule.onAllNodesWithText("Débit")[0].performTextInput(debit)
            rule.onAllNodesWithText("Crédit")[creditLine].performTextInput(credit)
            rule.onNodeWithText("Enregistrer").performClick()
        }
        // The debit is typed with a decimal comma and the credit with a point. The entry still
        // balances and is stored with a debit of 120.5, as checked below.
        fill("MAN-1", "Vente de livres", "120,50", "120.50")
        rule.until { entries("MAN-1").size == 1 }
        fill("MAN-2", "Loyer salle", "80", "80")
        rule.until { entries("MAN-2").size == 1 }
        // Saving the second entry must leave it reachable in the list, so the list is scrolled to
        // it.
        scrollTo(hasText("Loyer salle"))
        // Sums the debit column of MAN-1's lines. The 512001 line carries 120.5 and the 706000
        // line carries none, so the total is 120.5.
        assertEquals(120.5, runBlocking { accounting.getLines(entries("MAN-1").single().id) }.sumOf { it.debit }, 0.001)

        // A debit of 100 against a credit of 90 is refused on screen before anything is stored.
        // The form stays open, which is why Annuler is clicked before the next fill.
        fill("MAN-3", "Erreur", "100", "90")
        rule.onNodeWithText("L'écriture doit être équilibrée (débit = crédit)").assertExists()
        assertTrue(entries("MAN-3").isEmpty())

        // Balanced, but with a debit and a credit on one line: the repository refuses it and the screen says why.
        rule.onNodeWithText("Annuler").performClick()
        fill("MAN-4", "Double sens", "30", "30", creditLine = 0)
        waitText("ne peut pas avoir à la fois un débit et un crédit")
        assertTrue(entries("MAN-4").isEmpty())
    }

    @Test fun expandShowsLinesAndDeleteRemovesThePieceUnlessItsYearIsLocked() {
        TestEnv.start()
        val open = Calendar.getInstance().get(Calendar.YEAR)
        // Both entries carry PIECE-A, so one delete from either row must remove both, as the wait
        // on an empty PIECE-A result shows.
        record(open, "PIECE-A", "Don A", 40.0); record(open, "PIECE-A", "Don A bis", 10.0)
        record(open - 5, "PIECE-L", "Ancienne pièce")
        // A year five years back is closed with a closing date in the year after it, then locked.
        // A year must be closed before it can be locked, as the last test shows for lockYear.
        runBlocking { years.closeYear(open - 5, dayIn(open - 4), 0.0); years.lockYear(open - 5) }
        rule.hostScreen(Screen.Journal)
        scrollTo(hasText("Don A bis"))

        // Clicking an entry's label expands it, which puts its account lines and its Supprimer
        // button into the list.
        rule.onNodeWithText("Don A bis").performClick()
        scrollTo(hasText("512001 Banque"))
        scrollTo(hasText("Supprimer"))
        rule.onNodeWithText("Supprimer").performClick()
        rule.until { entries("PIECE-A").isEmpty() }

        // The piece in the locked year is refused with the lock message and stays stored.
        scrollTo(hasText("Ancienne pièce"))
        rule.onNodeWithText("Ancienne pièce").performClick()
        scrollTo(hasText("756000 Cotisations"))
        scrollTo(hasText("Supprimer"))
        rule.onNodeWithText("Supprimer").performClick()
        waitText("Exercice clôturé et verrouillé")
        assertEquals(1, entries("PIECE-L").size)
    }

    @Test fun yearIsClosedLockedAndExportedAsFecOnlyOnceLocked() {
        TestEnv.start()
        // Three years back is a past year, so it can be closed and locked, unlike the current
        // year.
        val year = Calendar.getInstance().get(Calendar.YEAR) - 3
        record(year, "FEC-1", "Cotisation A", 30.0); record(year, "FEC-2", "Cotisation B", 20.0)
        rule.hostScreen(Screen.Journal)
        scrollTo(hasTestTag("year-$year"))
        // Each year's card has its own Export FEC, Clôturer and Verrouiller buttons. Matching on
        // the year-tagged ancestor picks this year's card only.
        fun button(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag("year-$year")))

        // Export is refused while the year is still open.
        button("Export FEC").performClick()
        waitText("L'export FEC n'est possible que pour un exercice clôturé et verrouillé.")
        rule.onNodeWithText("OK").performClick()

        button("Clôturer").performClick()
        rule.until { runBlocking { years.getClosure(year) } != null }
        // The year's two entries of 30 and 20 give a reportANouveau of 50 in the closure.
        assertEquals(50.0, runBlocking { years.getClosure(year)!!.reportANouveau }, 0.001)
        button("Verrouiller").performClick()
        // Clicking the card's Verrouiller opens a confirmation. The second node with that text is
        // the confirmation's button.
        rule.onAllNodesWithText("Verrouiller")[1].performClick()
        rule.until { runBlocking { years.getClosure(year)!!.locked } }
        button("Export FEC").performClick()
        waitText("Fichier exporté avec succès")
        // The export lands in the FEC folder under the user's home directory. Its name ends with
        // FEC, the year and 1231.
        val fec = File(System.getProperty("user.home"), "Amanah Compta/FEC").listFiles()!!.single { it.name.endsWith("FEC${year}1231.txt") }
        // The two entries of two lines each make four lines, and the file holds one line more than
        // that.
        assertEquals(5, fec.readLines().size)
        // Locking a past year leaves dates in the current year (year + 3) unlocked.
        assertFalse(runBlocking { years.isDateLocked(dayIn(year + 3)) })
    }

    @Test fun entriesMustBalanceAndOnlyAClosedPastYearCanBeLocked() = runBlocking<Unit> {
        TestEnv.start()
        val now = Calendar.getInstance().get(Calendar.YEAR)
        // Debit 10 against credit 9 must throw IllegalArgumentException and store nothing, which
        // the next assertion confirms.
        assertFailsWith<IllegalArgumentException> {
            accounting.recordEntry("OD", dayIn(now), "UNBAL", "Déséquilibre", listOf(
                JournalLine(accountNumber = "512001", accountLabel = "Banque", debit = 10.0, label = "x"),
                JournalLine(accountNumber = "706000", accountLabel = "Ventes", credit = 9.0, label = "x"),
            ))
        }
        assertTrue(entries("UNBAL").isEmpty())
        // 1987 was never closed, so it cannot be locked.
        assertFailsWith<IllegalStateException> { years.lockYear(1987) }
        // The current year is not past, so it cannot be locked either, and its dates stay
        // unlocked.
        assertFailsWith<IllegalStateException> { years.lockYear(now) }
        assertFalse(years.isDateLocked(dayIn(now)))
    }
}
