/*
 * Checks a version feed over HTTP and reports whether a newer release exists. feedUrl resolves the
 * address from the settings file on every call. checkForUpdate fetches the feed on the IO
 * dispatcher, pulls two string fields out with a regex and compares the version numerically with
 * the running one.
 */
package update

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class UpdateInfo(val latestVersion: String, val downloadUrl: String)

/**
 * CheckFailed covers every failure alike: network errors, a status other than 200, a malformed
 * address, and missing or blank fields.
 */
sealed class UpdateCheckResult {
    data class Available(val info: UpdateInfo) : UpdateCheckResult()
    data object UpToDate : UpdateCheckResult()
    data object CheckFailed : UpdateCheckResult()
}

/**
 * Lit le flux de version, un JSON `{"latestVersion": "…", "downloadUrl": "…"}`,
 * à l'URL de la clé `update_feed_url` de ~/.amanah-compta/settings.properties.
 */
object UpdateChecker {

    private const val DEFAULT_FEED_URL = "http://127.0.0.1:8765/latest.json"

    fun feedUrl(): String {
        val f = File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
        if (!f.exists()) return DEFAULT_FEED_URL
        val props = Properties().apply { f.inputStream().use { load(it) } }
        // An absent or blank key falls back to the default feed, as a missing settings file does.
        return props.getProperty("update_feed_url", "").ifBlank { DEFAULT_FEED_URL }
    }

    suspend fun checkForUpdate(currentVersion: String, feedUrl: String = feedUrl()): UpdateCheckResult =
        withContext(Dispatchers.IO) {
            try {
                val request = HttpRequest.newBuilder()
                    .uri(URI.create(feedUrl))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build()
                // A new client is built on each call: 8 s to connect, 10 s for the whole request.
                val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                if (response.statusCode() != 200) return@withContext UpdateCheckResult.CheckFailed
                val latest = stringField(response.body(), "latestVersion")
                val url = stringField(response.body(), "downloadUrl")
                when {
                    latest == null || url == null -> UpdateCheckResult.CheckFailed
                    // Only a strictly higher version counts; an equal or older one gives UpToDate.
                    compareVersions(latest, currentVersion) > 0 -> UpdateCheckResult.Available(UpdateInfo(latest, url))
                    else -> UpdateCheckResult.UpToDate
                }
            } catch (_: Exception) {
                UpdateCheckResult.CheckFailed
            }
        }

    // Compare numériquement partie par partie : "1.0.10" > "1.0.9", "1.1" == "1.1.0".
    private fun compareVersions(a: String, b: String): Int {
        // Non-numeric parts count as 0, so "1.2-beta" reads as [1, 0] and compares below "1.1".
        val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /**
     * Takes the first quoted value of the key anywhere in the body; a number, null or blank value
     * gives null. Example: {"latestVersion": "2.0"} gives "2.0", while {"latestVersion": 2} gives
     * null.
     */
    private fun stringField(json: String, key: String): String? =
        Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
}
