package server

import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.AccountRole
import model.AppCategory
import model.CategoryPermission
import model.UserSession

/**
 * Client du serveur d'authentification LAN ([AuthServer], HTTPS sur 9091).
 * Renvoie null si les identifiants ou le token sont refusés (401, 429…) ou si
 * le serveur est injoignable.
 */
object AuthClient {

    private const val AUTH_PORT = 9091
    private const val TIMEOUT_MS = 10_000

    suspend fun login(ip: String, username: String, password: String, port: Int = AUTH_PORT): UserSession? {
        val body = """{"username":"${jsonEscape(username)}","password":"${jsonEscape(password)}"}"""
        return request(ip, port, "/login", "POST", body = body)?.let(::parseSession)
    }

    suspend fun validateSession(ip: String, token: String, port: Int = AUTH_PORT): UserSession? =
        request(ip, port, "/session", "GET", token = token)?.let(::parseSession)

    // Le serveur présente un certificat auto-signé régénéré à chaque démarrage :
    // on accepte un certificat unique, en cours de validité et signé par sa propre clé.
    private val selfSignedTrust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
            throw CertificateException("Client certificates are not used")
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            val cert = chain.singleOrNull() ?: throw CertificateException("Expected one self-signed certificate")
            cert.checkValidity()
            try { cert.verify(cert.publicKey) } catch (e: Exception) { throw CertificateException(e) }
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private val sslContext: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(selfSignedTrust), null) }
    }

    private suspend fun request(ip: String, port: Int, path: String, method: String,
                                body: String? = null, token: String? = null): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL("https://$ip:$port$path").openConnection() as HttpsURLConnection
                conn.sslSocketFactory = sslContext.socketFactory
                // Le certificat ne porte pas l'adresse IP du serveur.
                conn.setHostnameVerifier { _, _ -> true }
                conn.requestMethod = method
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                token?.let { conn.setRequestProperty("X-Auth-Token", it) }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                try {
                    if (conn.responseCode == 200) conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } else null
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
        }

    private fun parseSession(json: String): UserSession? {
        val token = stringField(json, "token") ?: return null
        val username = stringField(json, "username") ?: return null
        val role = stringField(json, "role")?.let { r -> AccountRole.values().firstOrNull { it.name == r } } ?: return null
        val permissions = PERMISSION.findAll(json).mapNotNull { m ->
            val cat = AppCategory.values().firstOrNull { it.name == m.groupValues[1] } ?: return@mapNotNull null
            cat to CategoryPermission(m.groupValues[2] == "true", m.groupValues[3] == "true")
        }.toMap()
        return UserSession(token, username, role, permissions, stringField(json, "dbSecret"))
    }

    // "CATEGORIE":{"read":true,"write":false}, tel qu'écrit par AuthServer.sessionToJson.
    private val PERMISSION =
        Regex("\"(\\w+)\"\\s*:\\s*\\{\\s*\"read\"\\s*:\\s*(true|false)\\s*,\\s*\"write\"\\s*:\\s*(true|false)\\s*\\}")

    private fun stringField(json: String, key: String): String? =
        Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json)?.groupValues?.get(1)
            ?.replace(Regex("\\\\(.)"), "$1")

    private fun jsonEscape(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
