/*
 * Enables local account security from a username, password and hint, passing the library's result
 * straight back.
 */
package unnamed

import auth.LocalAccounts
import repository.AccountRepository

suspend fun enableLocalSecurity(
    accountRepo: AccountRepository, username: String, password: String, hint: String,
) = LocalAccounts.enableSecurity(accountRepo, username, password, hint)
