/*
 * Checks a local account's password and, if a session comes back, makes it the current session;
 * returns whether that happened.
 */
package unnamed

import auth.LocalAccounts
import auth.SessionManager
import repository.AccountRepository

suspend fun authenticateLocal(
    accountRepo: AccountRepository, accountId: Int, password: String,
): Boolean {
    val session = LocalAccounts.authenticate(accountRepo, accountId, password)
    if (session != null) SessionManager.currentSession = session
    return session != null
}
