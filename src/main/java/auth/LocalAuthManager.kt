/*
 * Persists the state of the local password gate as string flags in one properties file. Every
 * public method reloads the file, edits the loaded Properties in memory and writes the whole file
 * back, so nothing is cached between calls. The setup methods (enable, skip, disable) and a
 * successful verifyResetCode set the configured and enabled flags. The remember, isRemembered and
 * forget methods keep one expiry timestamp per account under a shared key prefix, and forgetAllIn
 * clears all of those entries at once.
 */
package auth

import license.LicenseConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Properties

/**
 * Local authentication manager ("privacy shield").
 *
 * Gates access with an optional local password. A reset code can be
 * checked by the `verify-local-auth-reset` edge function, which clears the
 * local config so a new password must be set before access is restored.
 *
 * An internal [propsFileOverride] exists so tests can redirect the
 * settings file to a temporary directory rather than touching the real
 * user settings.
 */
object LocalAuthManager {

    /**
     * Default trust period for remember. At 30 days the stored deadline is now plus 2,592,000,000
     * ms.
     */
    private const val REMEMBER_DAYS = 30

    private const val VERIFY_RESET_URL = "https://project.example/functions/v1/verify-local-auth-reset"

    /**
     * Sent twice by verifyResetCode, once as the bearer token and once as the apikey header.
     */
    private const val SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY"

    // ── Props file ───────────────────────────────────────────────────────────

    /** Override the settings file location — only for tests. */
    internal var propsFileOverride: File? = null

    /**
     * The test override takes precedence. Otherwise the path is resolved under the user's home
     * directory on every call, so setting or clearing the override takes effect at once.
     */
    private fun propsFile(): File =
        propsFileOverride
            ?: File(System.getProperty("user.home"), ".amanah-compta/settings.properties")

    private fun loadProps(): Properties {
        val p = Properties()
        val f = propsFile()
        // A missing file yields empty Properties, so every getter falls back to its default: false
        // flags, a null hint and a null account id.
        if (f.exists()) FileInputStream(f).use { p.load(it) }
        return p
    }

    private fun saveProps(props: Properties) {
        val f = propsFile()
        // Creates the settings directory on the first save, because FileOutputStream cannot open a
        // file whose parent directory does not exist.
        f.parentFile?.mkdirs()
        // Rewrites every key the caller loaded, including keys this object never sets, so they
        // survive the save.
        FileOutputStream(f).use { props.store(it, "Amanah Compta — auto-generated") }
    }

    // ── State ────────────────────────────────────────────────────────────────

    /** True if the local auth feature has been configured (enabled OR skipped). */
    fun isConfigured(): Boolean =
        loadProps().getProperty("local_auth_configured", "false") == "true"

    /** True if local auth is currently enabled (the password gate is on). */
    fun isEnabled(): Boolean =
        loadProps().getProperty("local_auth_enabled", "false") == "true"

    /** Human-friendly hint for the password, if one was set. */
    fun getHint(): String? =
        loadProps().getProperty("local_auth_hint", "").ifBlank { null }

    /** The admin account id whose password gates access (if enabled). */
    fun getAdminAccountId(): Int? =
        loadProps().getProperty("local_auth_admin_account_id", "").toIntOrNull()

    // ── Setup ────────────────────────────────────────────────────────────────

    /** Enable the gate, recording the hint and the admin account being protected. */
    fun enable(hint: String, adminAccountId: Int) {
        // Loads first so that unrelated keys already in the file are kept when it is rewritten.
        val p = loadProps()
        p.setProperty("local_auth_configured", "true")
        p.setProperty("local_auth_enabled", "true")
        // The hint is stored trimmed, and a blank hint reads back as null through getHint.
        p.setProperty("local_auth_hint", hint.trim())
        p.setProperty("local_auth_admin_account_id", adminAccountId.toString())
        // Fresh setup → forget any previously-remembered devices.
        forgetAllIn(p)
        saveProps(p)
    }

    /** Record that the user skipped setup. Gate stays off, but flow becomes one-shot. */
    fun skip() {
        val p = loadProps()
        // Configured true with enabled false means setup has run but the gate is off. Remembered
        // devices are left untouched.
        p.setProperty("local_auth_configured", "true")
        p.setProperty("local_auth_enabled", "false")
        saveProps(p)
    }

    /** Disable the gate and forget remembered devices; the hint and account id are kept. */
    fun disable() {
        val p = loadProps()
        // Configured stays true, so setup is not offered again. Only verifyResetCode sets it back
        // to false.
        p.setProperty("local_auth_enabled", "false")
        forgetAllIn(p)
        saveProps(p)
    }

    // ── "Remember this device" ──────────────────────────────────────────────

    /** Mark this PC as trusted for [days] days for the given account. */
    fun remember(accountId: Int, days: Int = REMEMBER_DAYS) {
        val p = loadProps()
        // Stores an absolute epoch-millisecond deadline. The 24L forces Long arithmetic, since 30
        // days is 2,592,000,000 ms, which is above Int.MAX_VALUE. A days value of zero or less
        // stores a deadline that has already passed.
        p.setProperty(
            rememberKey(accountId),
            (System.currentTimeMillis() + days * 24L * 60 * 60 * 1000).toString(),
        )
        saveProps(p)
    }

    /** True if this PC is still within its remembered deadline. */
    fun isRemembered(accountId: Int): Boolean {
        // A missing or non-numeric value becomes 0, which always lies in the past, so an unknown
        // account is never remembered.
        val until = loadProps().getProperty(rememberKey(accountId), "0").toLongOrNull() ?: 0L
        // The comparison is strict, so at exactly the deadline millisecond the device already
        // counts as forgotten.
        return System.currentTimeMillis() < until
    }

    fun forget(accountId: Int) {
        val p = loadProps()
        // Removing an absent key changes nothing, but the file is still rewritten.
        p.remove(rememberKey(accountId))
        saveProps(p)
    }

    /**
     * Gives one entry per account id, all sharing the prefix that forgetAllIn matches.
     */
    private fun rememberKey(accountId: Int) = "local_auth_remember_$accountId"

    private fun forgetAllIn(p: Properties) {
        // stringPropertyNames returns a separate set, so removing entries from p while iterating
        // over that set does not disturb the iteration.
        p.stringPropertyNames()
            .filter { it.startsWith("local_auth_remember_") }
            .forEach { p.remove(it) }
    }

    // ── Reset via local-auth reset code ──────────────────────────────────────

    /**
     * Verify a local-auth reset code against the backend.
     *
     * On success, the local-auth config is wiped (the caller is expected to
     * return to the setup modal so a new password can be set).
     *
     * In [LicenseConfig.TEST_MODE] this always returns false.
     */
    fun verifyResetCode(machineId: String, code: String): Boolean {
        // Checked before any network call, so in test mode the config is never wiped.
        if (LicenseConfig.TEST_MODE) return false

        return try {
            // For machineId m-1 and code AB3x the body is {"machineId":"m-1","code":"AB3x"}.
            val payload = """{"machineId":"${jsonEscape(machineId)}","code":"${jsonEscape(code)}"}"""
            val request = HttpRequest.newBuilder()
                .uri(URI.create(VERIFY_RESET_URL))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $SUPABASE_ANON_KEY")
                .header("apikey", SUPABASE_ANON_KEY)
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .timeout(Duration.ofSeconds(10))
                .build()
            // A new client is built on every call. Its 8 s connect limit sits inside the 10 s
            // request timeout.
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build()
            // The HTTP status code is not read. Success is decided from the response body alone.
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            // Matches "ok":true with any whitespace around the colon, as in {"ok": true}. A body
            // with "ok":false or no ok field gives false.
            val ok = Regex("\"ok\"\\s*:\\s*true").containsMatchIn(response.body())
            if (ok) {
                // Wipe the gate config so the setup modal runs again.
                val p = loadProps()
                // Unlike disable, this sets configured back to false so that isConfigured reports
                // setup as pending. The hint and admin account id stay in the file.
                p.setProperty("local_auth_configured", "false")
                p.setProperty("local_auth_enabled", "false")
                forgetAllIn(p)
                saveProps(p)
            }
            ok
        } catch (_: Exception) {
            // Network errors, timeouts and file errors all count as a rejected code. If saving
            // fails after a true response, the result is still false.
            false
        }
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added in front of a quote is not
     * doubled. For example, a"b becomes a\"b.
     */
    private fun jsonEscape(s: String) =
        s.replace("\\", "\\\\").replace("\"", "\\\"")
}
