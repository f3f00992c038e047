/*
 * Wraps LocalAccounts.enableSecurity as a suspend action that takes a coroutine scope. It passes
 * the repository, username, password and hint fixed at construction, and the scope argument is not
 * used.
 */
package unnamed

import auth.LocalAccounts
import kotlinx.coroutines.CoroutineScope
import repository.AccountRepository

internal class EnableSecurity(
    private val accountRepo: AccountRepository,
    private val username: String,
    private val password: String,
    private val hint: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LocalAccounts.enableSecurity(accountRepo, username, password, hint)
    }
}
