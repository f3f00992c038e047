package auth

import java.io.File
import java.util.Base64
import java.util.Properties
import model.AccountRole
import model.UserAccount
import model.UserSession
import repository.AccountRepository

/**
 * Orchestrates the "local auth" layer on top of the multi-user account model.
 *
 * This object handles local auth backed by an account with role=ADMIN.
 *
 * Migration from legacy flat credentials: if `~/.amanah-compta/settings.properties`
 * (or the override file) still carries the legacy credential keys
 * (local_auth_username / local_auth_password_hash / local_auth_password_salt), they
 * are copied into the account repository as a role=ADMIN account and the properties
 * file is rewritten with `local_auth_admin_account_id` instead.
 */
object LocalAccounts {

    /**
     * Enables security: creates or updates the ADMIN account with [username]/[password],
     * then flips LocalAuthManager.enable() to point at the account via its id.
     * Returns the account id.
     */
    suspend fun enableSecurity(repo: AccountRepository, username: String, password: String, hint: String): Int {
        // The lookup ignores case, so "Admin" re-applies over an existing "admin" account instead
        // of creating a second one.
        val cleanUser = username.trim()
        val existing = repo.getByUsernameIgnoreCase(cleanUser)
        val accountId = if (existing == null) {
            repo.createAccount(
                UserAccount(username = cleanUser, role = AccountRole.ADMIN),
                password
            )
        } else {
            // Re-applying over an existing account: reset password + ensure role is ADMIN
            repo.changePassword(existing.id, password)
            if (existing.role != AccountRole.ADMIN) {
                // Promotion to ADMIN also clears any per-account permissions.
                repo.updateRole(existing.id, existing.copy(role = AccountRole.ADMIN, permissions = emptyMap()))
            }
            existing.id
        }
        LocalAuthManager.enable(hint, accountId)
        // Also seed session so the caller is already signed in
        val acc = repo.getById(accountId)
        // If the account cannot be reloaded, security stays enabled but no session is seeded.
        if (acc != null) {
            SessionManager.currentSession = sessionFor(acc)
        }
        return accountId
    }

    /**
     * Re-enable the layer using an existing admin account: the stored admin account id
     * if it still resolves, otherwise the first ADMIN account. Returns true if an
     * account was found and the layer was enabled, false if nothing to pick.
     */
    suspend fun reEnableWithExistingAccounts(repo: AccountRepository): Boolean {
        val preferred = LocalAuthManager.getAdminAccountId()
        // A stored id that still resolves wins regardless of that account's role; the ADMIN scan
        // only runs when there is no stored id or it no longer resolves.
        val target = preferred?.let { repo.getById(it) } ?: repo.getAll().firstOrNull { it.role == AccountRole.ADMIN }
            ?: return false
        // Keeps the previously stored hint, or an empty one if none was stored.
        LocalAuthManager.enable(LocalAuthManager.getHint() ?: "", target.id)
        SessionManager.currentSession = sessionFor(target)
        return true
    }

    /** Returns true if any ADMIN account exists that we could re-activate without re-creating. */
    suspend fun hasReusableAccounts(repo: AccountRepository): Boolean =
        repo.getAll().any { it.role == AccountRole.ADMIN }

    /**
     * Whether an admin account still has to be set up.
     * True iff LocalAuthManager.isEnabled AND no accounts exist yet.
     */
    suspend fun needsAdminBootstrap(repo: AccountRepository): Boolean =
        LocalAuthManager.isEnabled() && repo.isEmpty()

    /**
     * Migrate legacy flat credentials. Safe to call repeatedly — it bails early if no
     * legacy data is present.
     */
    suspend fun migrateLegacyCredentialsIfNeeded(repo: AccountRepository) {
        val props = readProps()
        val legacyUser = props.getProperty("local_auth_username", "").trim()
        val legacyHash = props.getProperty("local_auth_password_hash", "")
        val legacySaltB64 = props.getProperty("local_auth_password_salt", "")
        if (legacyUser.isBlank() || legacyHash.isBlank() || legacySaltB64.isBlank()) return
        // A salt that is not valid Base64 stops the migration with the legacy keys still in the
        // file, so each later call retries and stops again.
        val salt = runCatching { Base64.getDecoder().decode(legacySaltB64) }.getOrNull() ?: return
        val existing = repo.getByUsername(legacyUser)
        // An account with the legacy username is reused as-is: its stored hash is kept, yet the
        // legacy keys are still stripped below.
        val accountId = if (existing != null) existing.id else {
            repo.insert(UserAccount(username = legacyUser, role = AccountRole.ADMIN), legacyHash, salt)
        }
        // Strip legacy keys from the properties file
        props.remove("local_auth_username")
        props.remove("local_auth_password_hash")
        props.remove("local_auth_password_salt")
        // Other settings loaded by readProps are kept, and the new id and the removed keys go out
        // in one store call.
        props.setProperty("local_auth_admin_account_id", accountId.toString())
        writeProps(props)
    }

    /** Validate a password against a specific account. Returns the session on success, else null. */
    suspend fun authenticate(repo: AccountRepository, accountId: Int, password: String): UserSession? {
        val acc = repo.getById(accountId) ?: return null
        val (_, hash, salt) = repo.getPasswordHashAndSalt(acc.username) ?: return null
        if (!PasswordUtil.verify(password, hash, salt)) return null
        val session = sessionFor(acc)
        return session
    }

    // ── Internals ────────────────────────────────────────────────────────────

    fun sessionFor(account: UserAccount): UserSession =
        UserSession(
            token = PasswordUtil.generateRandomToken(32),
            username = account.username,
            role = account.role,
            permissions = account.permissions,
        )

    private fun propsFile(): File {
        val override = LocalAuthManager.propsFileOverride
        return override ?: File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
    }

    private fun readProps(): Properties {
        val p = Properties()
        val f = propsFile()
        // A missing file yields empty properties, which makes the migration return early.
        if (f.exists()) f.inputStream().use { p.load(it) }
        return p
    }

    private fun writeProps(props: Properties) {
        val f = propsFile()
        // Creates the settings folder so the first write works on a fresh home directory.
        f.parentFile?.mkdirs()
        f.outputStream().use { props.store(it, "Amanah Compta — auto-generated") }
    }
}
