/*
 * Suspend function object that delegates to LocalAccounts.reEnableWithExistingAccounts for the
 * given repository and returns its Boolean result.
 */
package unnamed

import auth.LocalAccounts
import repository.AccountRepository

internal class ReEnableAccounts(
    private val accountRepo: AccountRepository
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return LocalAccounts.reEnableWithExistingAccounts(accountRepo)
    }
}
