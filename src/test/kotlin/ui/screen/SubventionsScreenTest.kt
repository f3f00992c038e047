/*
 * Drives the subventions screen to create, edit and delete subventions and tranches, and checks
 * the totals the cards show against a virtual account balance. A second test checks the received
 * total and the per-year foreign sums directly on the repository. Each tranche credits the account
 * it names, and deleting a tranche or its subvention takes that credit back. As a result, the
 * balance returns to zero at the end of each test.
 */
package ui.screen

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.Subvention
import model.SubventionTranche
import model.VirtualAccountType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import repository.SubventionRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import unnamed.Screen

class SubventionsScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches a button that has an ancestor with a child containing the card title, so a modify,
     * delete or new-tranche button can be picked from one subvention's card.
     */
    private fun inCard(title: String, button: String) = hasText(button) and hasAnyAncestor(hasAnyChild(hasText(title, substring = true)))

    @Test
    fun entersTwoRefusesAnEmptyFunderAddsAndDeletesATrancheShowsReceivedAndRemainingAndDeletes() {
        TestEnv.start()
        val repo = TestEnv.get<SubventionRepository>()
        val vaRepo = TestEnv.get<VirtualAccountRepository>()
        val va = runBlocking { vaRepo.getOrCreate(VirtualAccountType.PROJECT, "SUBV_UI", "Compte Subv") }
        rule.hostScreen(Screen.Subventions)
        // Each subvention is waited for before the next form is opened.
        for ((funder, total) in listOf("SubvMairie" to "10000", "SubvRegion" to "5000")) {
            rule.onNodeWithText(FR.newSubvention).performClick()
            rule.onNodeWithText(FR.funderField).performTextInput(funder)
            rule.onNodeWithText(FR.totalAmountPromisedField).performTextInput(total)
            rule.onNodeWithText(FR.save).performClick()
            rule.until { shows(funder) }
        }
        // SubvRegion is edited from 5 000 to 6 000; the check polls the repository until the saved
        // row carries 6 000.
        rule.onNode(inCard("SubvRegion", FR.modify)).performClick()
        rule.onNodeWithText(FR.totalAmountPromisedField).performTextClearance()
        rule.onNodeWithText(FR.totalAmountPromisedField).performTextInput("6000")
        rule.onNodeWithText(FR.save).performClick()
        rule.until { runBlocking { repo.getAll() }.any { it.financeur == "SubvRegion" && it.montantTotal == 6000.0 } }
        // Mistake: no funder.
        rule.onNodeWithText(FR.newSubvention).performClick()
        rule.onNodeWithText(FR.totalAmountPromisedField).performTextInput("100")
        // A promised amount alone is not enough: without a funder the save button stays disabled.
        rule.onNodeWithText(FR.save).assertIsNotEnabled()
        rule.onNodeWithText(FR.cancel).performClick()
        // A tranche of 4 000 on the first: received 4 000, remaining 6 000, the account credited.
        rule.onNode(inCard("SubvMairie", FR.newTranche)).performClick()
        rule.onNodeWithText(FR.trancheAmountField).performTextInput("4000")
        // The dash marks the account field before any choice; the last node named Compte Subv is
        // then clicked, since the name can match more than one node.
        rule.onNodeWithText("${FR.receptionAccountField} : —").performClick()
        rule.onAllNodesWithText("Compte Subv").onLast().performClick()
        rule.onNodeWithText(FR.save).performClick()
        // 10 000 promised and 4 000 received leave 10 000 − 4 000 = 6 000 remaining, written with
        // spaced thousands, a decimal comma and the euro sign.
        rule.until { shows("${FR.totalReceivedLabel} : 4 000,00 € — ${FR.remainingToReceiveLabel} : 6 000,00 €") }
        assertEquals(4000.0, runBlocking { vaRepo.getBalance(va.id) }, 0.001)
        // Delete the tranche (the card's first delete), then the subvention.
        rule.onAllNodes(inCard("SubvMairie", FR.delete))[0].performClick()
        // With the tranche gone, the remaining amount is the full 10 000 again and the credit is
        // withdrawn.
        rule.until { shows(FR.remainingToReceiveLabel + " : 10 000,00 €") }
        assertEquals(0.0, runBlocking { vaRepo.getBalance(va.id) }, 0.001)
        // onNode now finds only the subvention's own delete button, since the tranche's is gone;
        // with two matches it would fail.
        rule.onNode(inCard("SubvMairie", FR.delete)).performClick()
        rule.until { runBlocking { repo.getAll() }.none { it.financeur == "SubvMairie" } }
    }

    @Test
    fun trancheCreditsAreSummedAsReceivedAndGoWithTheirSubvention() = runBlocking {
        TestEnv.start()
        val repo = TestEnv.get<SubventionRepository>()
        val vaRepo = TestEnv.get<VirtualAccountRepository>()
        val va = vaRepo.getOrCreate(VirtualAccountType.PROJECT, "SUBV_RULE", "Subv règle")
        val day = 1_718_000_000_000L
        // Sums are read before inserting, so the check below compares differences and ignores rows
        // already stored.
        val foreignBefore = listOf(2024, 2025).map { repo.sumForeignOriginByYear(it) }
        val id = repo.insert(Subvention(financeur = "État", montantTotal = 3000.0, dateDebut = day, isForeignOrigin = true))
        repo.addTranche(SubventionTranche(subventionId = id, date = day, montant = 1000.0, virtualAccountId = va.id))
        // The second tranche is dated 365 days after the first, which the check below expects to
        // land in the next year.
        repo.addTranche(SubventionTranche(subventionId = id, date = day + 365 * 86_400_000L, montant = 500.0, virtualAccountId = va.id))
        // 1 000 + 500; the promised 3 000 does not enter the received total.
        assertEquals(1500.0, repo.getTotalReceived(id), 0.001)
        // Foreign resources count each tranche in the year it was paid.
        assertEquals(listOf(foreignBefore[0] + 1000.0, foreignBefore[1] + 500.0), listOf(2024, 2025).map { repo.sumForeignOriginByYear(it) })
        assertEquals(1500.0, vaRepo.getBalance(va.id), 0.001)
        // Deleting the subvention removes both tranches: the balance drops from 1 500 to 0 and
        // nothing is received for the id any more.
        repo.delete(id)
        assertEquals(0.0, vaRepo.getBalance(va.id), 0.001)
        assertEquals(0.0, repo.getTotalReceived(id), 0.001)
    }
}
