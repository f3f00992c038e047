/*
 * Checks account management through the Accounts screen and through its form-checking helpers. The
 * first test seeds a single admin and creates a guest account in the UI after a short-password
 * refusal. It then shows that deleting the only admin is refused. The second test calls
 * accountFormError and lastAdminRefusal directly against the repository. Every account is deleted
 * after each test.
 */
package ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import i18n.FR
import kotlinx.coroutines.runBlocking
import model.AccountRole
import model.UserAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import repository.AccountRepository
import testsupport.TestEnv
import unnamed.Screen

class AccountsScreenTest {
    @get:Rule val rule = createComposeRule()

    /** The shell's first start expects no account: the ones made here go. */
    @After fun removeAccounts() = runBlocking { TestEnv.get<AccountRepository>().run { getAll().forEach { delete(it.id) } } }

    @Test
    fun createsAnAccountAfterAShortPasswordIsRefusedAndKeepsTheLastAdmin() {
        TestEnv.start()
        val repo = TestEnv.get<AccountRepository>()
        runBlocking {
            // Existing accounts are cleared first so that chef is the only admin and the
            // last-admin rule applies.
            repo.getAll().forEach { repo.delete(it.id) }
            repo.createAccount(UserAccount(username = "chef", role = AccountRole.ADMIN), "motdepasse1")
        }
        rule.hostScreen(Screen.Accounts)
        rule.waitForText("chef")

        rule.onNodeWithText(FR.createAccount).performClick()
        rule.onNodeWithText(FR.usernameLabel).performTextInput("tresorier")
        rule.onNodeWithText(FR.passwordLabel).performTextInput("court")
        rule.onNodeWithText(FR.confirmPasswordLabel).performTextInput("court")
        rule.onNodeWithText(FR.save).performClick()
        rule.waitForText(FR.passwordTooShort)
        // performTextInput appends to what the field already holds, so both fields become
        // court-et-long, which is long enough to be accepted.
        rule.onNodeWithText(FR.passwordLabel).performTextInput("-et-long")
        rule.onNodeWithText(FR.confirmPasswordLabel).performTextInput("-et-long")
        rule.onNodeWithText(FR.save).performClick()
        // waitFor keeps retrying until the repository holds tresorier with the GUEST role.
        rule.waitFor { repo.getByUsername("tresorier")?.role == AccountRole.GUEST }

        // The only admin cannot be deleted.
        rule.waitForText("tresorier")
        // Index 0 is the first delete button in the list, expected to be chef's. The dialog's
        // delete button then confirms, which produces the refusal.
        rule.onAllNodesWithTextAt(FR.deleteAccount, 0).performClick()
        rule.onNodeWithText(FR.delete).performClick()
        rule.waitForText(FR.cannotDeleteLastAdmin)
        runBlocking { assertNotNull(repo.getByUsername("chef")) }
    }

    @Test
    fun formRulesAndLastAdminRefusal() = runBlocking {
        TestEnv.start()
        val repo = TestEnv.get<AccountRepository>()
        val id = repo.createAccount(UserAccount(username = "Comptable", role = AccountRole.CUSTOM), "longpassword")
        val acc = repo.getById(id)!!
        assertEquals(FR.localAuthFieldsRequiredError, accountFormError(repo, FR, null, " ", "longpassword", "longpassword"))
        // The duplicate check ignores case: comptable clashes with the existing Comptable.
        assertEquals(FR.usernameAlreadyExists, accountFormError(repo, FR, null, "comptable", "longpassword", "longpassword"))
        assertEquals(FR.passwordsDoNotMatch, accountFormError(repo, FR, null, "autre", "longpassword", "longpassworx"))
        // Editing keeps its own name and may leave the password empty; the credentials change may not.
        assertNull(accountFormError(repo, FR, acc, "Comptable", "", ""))
        assertEquals(FR.passwordTooShort, accountFormError(repo, FR, acc, "Comptable", "", "", passwordRequired = true))

        // Removing every admin leaves seul as the only one. lastAdminRefusal then returns the
        // given message for seul, null for a non-admin, and null again once a second admin exists.
        repo.getAll().filter { it.role == AccountRole.ADMIN }.forEach { repo.delete(it.id) }
        val admin = repo.getById(repo.createAccount(UserAccount(username = "seul", role = AccountRole.ADMIN), "longpassword"))!!
        assertEquals("x", lastAdminRefusal(repo, admin, "x"))
        assertNull(lastAdminRefusal(repo, acc, "x"))
        repo.createAccount(UserAccount(username = "second", role = AccountRole.ADMIN), "longpassword")
        assertNull(lastAdminRefusal(repo, admin, "x"))
    }
}

/**
 * Takes the node at index among all nodes with the text, because onNodeWithText fails when several
 * nodes match.
 */
private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextAt(text: String, index: Int) =
    onAllNodes(androidx.compose.ui.test.hasText(text))[index]
