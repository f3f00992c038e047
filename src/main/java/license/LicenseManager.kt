package license

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Licence de la machine.
 *
 * Une clé n'est activée que si le service de licence de l'éditeur l'accepte ;
 * il renvoie alors un token d'activation, rangé dans le coffre-fort de l'OS
 * ([SecureCredentialStore]). Les clés `license_*` de settings.properties ne
 * suffisent pas seules : `license_integrity` les lie à la machine et à ce token.
 */
object LicenseManager {

    private const val DEFAULT_SERVICE_URL = "http://127.0.0.1:8766/activate"
    private const val TOKEN_ACCOUNT = "activation_token"

    /** Override the settings file location — only for tests. */
    internal var propsFileOverride: File? = null

    private fun propsFile(): File =
        propsFileOverride
            ?: File(System.getProperty("user.home"), ".amanah-compta/settings.properties")

    private fun loadProps(): Properties {
        val p = Properties()
        val f = propsFile()
        if (f.exists()) FileInputStream(f).use { p.load(it) }
        return p
    }

    private fun saveProps(props: Properties) {
        val f = propsFile()
        f.parentFile?.mkdirs()
        FileOutputStream(f).use { props.store(it, "Amanah Compta — auto-generated") }
    }

    fun checkLicense(machineId: String): LicenseStatus {
        val p = loadProps()
        if (p.getProperty("license_activated") != "true") return LicenseStatus(valid = false)

        val key = p.getProperty("license_key", "").ifBlank { null } ?: return LicenseStatus(valid = false)
        val activatedAt = p.getProperty("license_activation_ms", "").toLongOrNull() ?: return LicenseStatus(valid = false)
        val token = SecureCredentialStore.read(TOKEN_ACCOUNT) ?: return LicenseStatus(valid = false)
        if (p.getProperty("license_integrity") != integrity(key, activatedAt, machineId, token)) {
            return LicenseStatus(valid = false)
        }

        // Une horloge remise en arrière ne rallonge pas la licence : on compte
        // depuis le dernier instant vu.
        val lastSeen = p.getProperty("license_last_seen", "").toLongOrNull() ?: 0L
        val now = maxOf(System.currentTimeMillis(), lastSeen)
        val remaining = activatedAt + LicenseConfig.VALIDITY_MS - now
        if (remaining <= 0) return LicenseStatus(valid = true, remainingMs = 0L, expired = true)
        return LicenseStatus(valid = true, remainingMs = remaining, showWarning = remaining <= LicenseConfig.WARNING_MS)
    }

    /** Retient le dernier instant vu (`license_last_seen`), qui ne recule jamais. */
    fun updateHighWaterMark(machineId: String) {
        val p = loadProps()
        val lastSeen = p.getProperty("license_last_seen", "").toLongOrNull() ?: 0L
        p.setProperty("license_last_seen", maxOf(lastSeen, System.currentTimeMillis()).toString())
        saveProps(p)
    }

    /**
     * Soumet la clé au service de licence (URL : clé `license_service_url` de
     * settings.properties). Faux si le service refuse ou est injoignable, ou si
     * le token ne peut pas être rangé dans le coffre-fort.
     */
    suspend fun validateAndActivate(key: String, machineId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = loadProps().getProperty("license_service_url", "").ifBlank { DEFAULT_SERVICE_URL }
            val payload = """{"key":"${jsonEscape(key.trim())}","machineId":"${jsonEscape(machineId)}"}"""
            val request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .timeout(Duration.ofSeconds(10))
                .build()
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            val body = response.body()
            val ok = response.statusCode() == 200 && Regex("\"ok\"\\s*:\\s*true").containsMatchIn(body)
            val token = Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            if (!ok || token == null || !SecureCredentialStore.store(TOKEN_ACCOUNT, token)) return@withContext false

            val now = System.currentTimeMillis()
            val p = loadProps()
            p.setProperty("license_key", key.trim())
            p.setProperty("license_activated", "true")
            p.setProperty("license_activation_ms", now.toString())
            p.setProperty("license_last_seen", now.toString())
            p.setProperty("license_integrity", integrity(key.trim(), now, machineId, token))
            saveProps(p)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun integrity(key: String, activatedAt: Long, machineId: String, token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$key|$activatedAt|$machineId|$token".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun jsonEscape(s: String) =
        s.replace("\\", "\\\\").replace("\"", "\\\"")
}
