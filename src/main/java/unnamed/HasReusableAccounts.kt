/*
 * Suspend function object that asks LocalAccounts whether the given repository holds reusable
 * accounts and returns that answer.
 */
package unnamed

import auth.LocalAccounts
import repository.AccountRepository

internal class HasReusableAccounts(
    private val accountRepo: AccountRepository
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        return LocalAccounts.hasReusableAccounts(accountRepo)
    }
}
