/*
 * Runs an HTTPS login service on the JVM's built-in server. POST /login checks a username and
 * password against the account repository and issues a random UUID token. GET /session validates
 * that token and returns the session with role and permissions refreshed from the repository, and
 * POST /logout drops it. Sessions live only in in-memory maps keyed by token, failed logins are
 * counted per client IP to trigger growing lockouts, and every handler registers its exchange so a
 * background watchdog can close requests that run too long.
 */
package server

import auth.PasswordUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import model.UserSession
import repository.AccountRepository

class AuthServer private constructor(
    private val repo: AccountRepository,
    private val server: HttpsServer,
    private val dbSecret: String,
) {
    /**
     * Generated once per instance and exposed publicly; nothing in this class reads it.
     */
    val connectionCode: String = PasswordUtil.generateRandomToken(6)

    /**
     * Sessions and their issue times sit in two maps under the same token, and every removal path
     * clears both; a token missing from either map is treated as invalid.
     */
    private val activeSessions = ConcurrentHashMap<String, UserSession>()
    private val sessionIssuedAtMs = ConcurrentHashMap<String, Long>()
    /**
     * Keyed by the client's IP text, or "unknown" when no remote address is available, so all such
     * clients share one counter.
     */
    private val loginAttempts = ConcurrentHashMap<String, LoginAttemptState>()
    /**
     * Maps each in-flight exchange to the time its handler began. Handlers write it and the
     * watchdog reads it, hence a concurrent map.
     */
    private val activeExchanges = ConcurrentHashMap<HttpExchange, Long>()
    /**
     * Daemon thread, so a forgotten stop() does not keep the JVM alive.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "authserver-watchdog").apply { isDaemon = true }
    }

    /**
     * Immutable; each failure replaces the whole state inside compute, so concurrent failures from
     * one address are applied one after another.
     */
    private data class LoginAttemptState(
        val failedCount: Int = 0,
        val lockedUntilMs: Long = 0L,
        val lastAttemptMs: Long = 0L
    )

    companion object {
        private const val MAX_LOGIN_ATTEMPTS = 5
        private const val MAX_LOGIN_BODY_BYTES = 4_096L
        /**
         * 30 days in milliseconds.
         */
        private const val SESSION_TTL_MS = 30L * 24 * 60 * 60 * 1000
        private const val LOGIN_ATTEMPT_RETENTION_MS = 60L * 60 * 1000
        private const val REQUEST_TIMEOUT_MS = 10_000L
        private const val WATCHDOG_INTERVAL_SECONDS = 3L
        // Sel fixe utilisé uniquement pour payer le même coût de hachage quand le
        // nom d'utilisateur n'existe pas, neutralisant l'oracle de timing.
        private val DUMMY_SALT = ByteArray(16)

        /**
         * The two properties are set before the server is created so they are in place when the
         * built-in server reads its configuration.
         */
        fun start(repo: AccountRepository, dbSecret: String, port: Int = 9091): AuthServer {
            // Délais maximaux (en secondes) de requête et de réponse du serveur
            // HTTP intégré à la JVM.
            System.setProperty("sun.net.httpserver.maxReqTime", "10")
            System.setProperty("sun.net.httpserver.maxRspTime", "10")

            // A backlog of 0 asks for the system default queue length.
            val server = HttpsServer.create(InetSocketAddress(port), 0)
            val sslContext = SelfSignedCertGenerator.buildServerSslContext()
            server.httpsConfigurator = HttpsConfigurator(sslContext)
            return AuthServer(repo, server, dbSecret)
        }
    }

    /**
     * Contexts and the executor are installed before start(), since the built-in server takes its
     * executor at start.
     */
    init {
        server.createContext("/login", ::handleLogin)
        server.createContext("/session", ::handleSession)
        server.createContext("/logout", ::handleLogout)
        server.executor = Executors.newFixedThreadPool(32)
        server.start()

        // Watchdog: ferme les échanges qui dépassent le budget de timeout
        // total (head + body combinés), neutralisant le client lent.
        watchdog.scheduleWithFixedDelay({
            // With a 3-second check interval, an exchange is closed somewhere between 10 and about
            // 13 seconds after it began.
            val cutoff = System.currentTimeMillis() - REQUEST_TIMEOUT_MS
            activeExchanges.entries.removeIf { (exchange, startedAt) ->
                if (startedAt < cutoff) {
                    // Closing may throw if the exchange is already finished; runCatching keeps one
                    // failure from stopping the sweep, and the entry is dropped either way.
                    runCatching { exchange.close() }
                    true
                } else false
            }
        }, WATCHDOG_INTERVAL_SECONDS, WATCHDOG_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    fun stop() {
        // The watchdog is stopped first so it cannot touch exchanges while the server shuts down;
        // stop(0) does not wait for open exchanges.
        watchdog.shutdownNow()
        server.stop(0)
    }

    private fun handleLogin(ex: HttpExchange) {
        // The finally block removes the entry on every path, including early returns and
        // exceptions, so only stalled requests remain for the watchdog.
        activeExchanges[ex] = System.currentTimeMillis()
        try {
            handleLoginInternal(ex)
        } finally {
            activeExchanges.remove(ex)
        }
    }

    private fun handleLoginInternal(ex: HttpExchange) {
        if (ex.requestMethod != "POST") {
            sendResponse(ex, 405, ""); return
        }

        val remoteKey = ex.remoteAddress?.address?.hostAddress ?: "unknown"
        val now = System.currentTimeMillis()
        // Stale entries are purged on each login request, before the lockout check reads the map.
        purgeExpiredLoginAttempts(now)

        val attemptState = loginAttempts[remoteKey]
        if (attemptState != null && attemptState.lockedUntilMs > now) {
            sendResponse(ex, 429, """{"error":"Trop de tentatives échouées, réessayez plus tard"}""")
            return
        }

        // Rejet rapide d'après Content-Length ; un client peut tout de même
        // envoyer plus d'octets que ce qu'il annonce.
        val contentLength = ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: -1L
        if (contentLength > MAX_LOGIN_BODY_BYTES) {
            sendResponse(ex, 413, """{"error":"Requête trop volumineuse"}"""); return
        }

        // Limite physique par octets : on ne lit jamais plus de
        // MAX_LOGIN_BODY_BYTES + 1 octets depuis le flux brut, quel que soit ce
        // que Content-Length prétendait.
        val bodyBytes = ex.requestBody.readNBytes((MAX_LOGIN_BODY_BYTES + 1).toInt())
        // Reading one byte past the limit is what reveals an oversized body: 4,097 bytes read
        // means the client sent more than 4,096.
        if (bodyBytes.size > MAX_LOGIN_BODY_BYTES) {
            sendResponse(ex, 413, """{"error":"Requête trop volumineuse"}"""); return
        }
        val body = String(bodyBytes, Charsets.UTF_8)

        val params = parseJson(body)
        // Missing or non-string fields become empty strings, which then fail verification like any
        // wrong credential.
        val username = params["username"] ?: ""
        val password = params["password"] ?: ""

        // runBlocking ties up one of the 32 pool threads for the whole repository and hashing
        // work.
        val session = runBlocking {
            val pwResult = repo.getPasswordHashAndSalt(username)
            if (pwResult == null) {
                // On calcule quand même un hachage factice pour que l'utilisateur
                // inconnu prenne autant de temps que le mauvais mot de passe :
                // sinon le temps de réponse révèle si le nom d'utilisateur existe.
                PasswordUtil.hash(password, DUMMY_SALT)
                return@runBlocking null
            }

            // The first component is the account id, used below to load the full account.
            val (_, storedHash, storedSalt) = pwResult
            if (!PasswordUtil.verify(password, storedHash, storedSalt)) return@runBlocking null

            // A vanished account counts as a failed attempt, exactly like a wrong password.
            val account = repo.getById(pwResult.first) ?: return@runBlocking null

            val token = UUID.randomUUID().toString()
            val newSession = UserSession(
                token = token,
                username = account.username,
                role = account.role,
                permissions = account.permissions,
                dbSecret = dbSecret
            )
            activeSessions[token] = newSession
            // The issue time is the moment the request began, captured before hashing.
            sessionIssuedAtMs[token] = now
            newSession
        }

        if (session == null) {
            // Example: the fifth consecutive failure gives failedCount 5 and a 30-second lock, and
            // a sixth after that lock expires gives 60 seconds.
            loginAttempts.compute(remoteKey) { _, current ->
                val failedCount = (current?.failedCount ?: 0) + 1
                val lockedUntilMs = if (failedCount >= MAX_LOGIN_ATTEMPTS) {
                    now + lockoutDurationMs(failedCount)
                } else 0L
                LoginAttemptState(
                    failedCount = failedCount,
                    lockedUntilMs = lockedUntilMs,
                    lastAttemptMs = now
                )
            }
            sendResponse(ex, 401, """{"error":"Invalid credentials"}""")
        } else {
            // A successful login erases the address's whole failure history.
            loginAttempts.remove(remoteKey)
            sendResponse(ex, 200, sessionToJson(session))
        }
    }

    /**
     * Doubles from 30 seconds per failure beyond the limit: 5 gives 30 s, 6 gives 60 s, 7 gives
     * 120 s, 8 gives 240 s, and 9 or more is capped at 300 s. The shift is capped at 6 so it
     * cannot overflow.
     */
    private fun lockoutDurationMs(failedCount: Int): Long {
        val extraAttempts = (failedCount - MAX_LOGIN_ATTEMPTS).coerceAtLeast(0)
        val seconds = (30L * (1L shl extraAttempts.coerceAtMost(6))).coerceAtMost(300L)
        return seconds * 1000
    }

    private fun purgeExpiredLoginAttempts(now: Long) {
        // An entry survives while still locked, or while its last attempt is under an hour old; an
        // address with 3 failures an hour ago is forgotten.
        loginAttempts.entries.removeIf { (_, state) ->
            state.lockedUntilMs < now && now - state.lastAttemptMs > LOGIN_ATTEMPT_RETENTION_MS
        }
    }

    private fun handleSession(ex: HttpExchange) {
        activeExchanges[ex] = System.currentTimeMillis()
        try {
            handleSessionInternal(ex)
        } finally {
            activeExchanges.remove(ex)
        }
    }

    private fun handleSessionInternal(ex: HttpExchange) {
        if (ex.requestMethod != "GET") {
            sendResponse(ex, 405, ""); return
        }
        val token = ex.requestHeaders.getFirst("X-Auth-Token") ?: ""
        val session = activeSessions[token]
        val issuedAt = sessionIssuedAtMs[token]
        val now = System.currentTimeMillis()
        // Unknown, half-present or older-than-30-day tokens are cleared from both maps before
        // rejecting.
        if (session == null || issuedAt == null ||
            now - issuedAt > SESSION_TTL_MS) {
            activeSessions.remove(token)
            sessionIssuedAtMs.remove(token)
            sendResponse(ex, 401, """{"error":"Session invalide"}""")
            return
        }

        // Un compte qui vient d'être supprimé ne doit pas rester connecté
        // jusqu'à expiration du token : on re-vérifie le compte et on purge la
        // session s'il n'existe plus. Sinon on actualise rôle et permissions.
        val fresh = runBlocking { repo.getByUsername(session.username) }
        if (fresh == null) {
            activeSessions.remove(token)
            sessionIssuedAtMs.remove(token)
            sendResponse(ex, 401, """{"error":"Compte supprimé"}""")
            return
        }
        // The issue time is left unchanged, so refreshing role and permissions never extends the
        // 30-day lifetime.
        val updated = session.copy(role = fresh.role, permissions = fresh.permissions)
        activeSessions[token] = updated

        sendResponse(ex, 200, sessionToJson(updated))
    }

    private fun handleLogout(ex: HttpExchange) {
        activeExchanges[ex] = System.currentTimeMillis()
        try {
            if (ex.requestMethod != "POST") {
                sendResponse(ex, 405, ""); return
            }
            val token = ex.requestHeaders.getFirst("X-Auth-Token") ?: ""
            // Logout answers 200 whether or not the token existed.
            activeSessions.remove(token)
            sessionIssuedAtMs.remove(token)
            sendResponse(ex, 200, """{"ok":true}""")
        } finally {
            activeExchanges.remove(ex)
        }
    }

    private fun sessionToJson(s: UserSession): String {
        val permsJson = s.permissions.entries.joinToString(",") { (cat, p) ->
            """"${cat.name}":{"read":${p.canRead},"write":${p.canWrite}}"""
        }
        // The secret comes from the server's own field, so every session response carries the same
        // value.
        return """{"token":"${s.token}","username":"${jsonEscape(s.username)}","role":"${s.role}",""" +
                """"permissions":{$permsJson},"dbSecret":"${jsonEscape(dbSecret)}"}"""
    }

    // Échappe les barres obliques inverses et les guillemets pour une valeur JSON.
    private fun jsonEscape(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    // N'avance pas au-delà des guillemets échappés lors du parsing.
    private fun findUnescapedQuote(s: String, from: Int): Int {
        var i = from
        while (i < s.length) {
            when {
                s[i] == '\\' -> i += 2 // saute la séquence échappée
                s[i] == '"' -> return i
                else -> i++
            }
        }
        // -1 means the string never closes, which makes parseJson stop and keep only the pairs
        // parsed so far.
        return -1
    }

    /**
     * Only \" and \\ are decoded; any other escape keeps its backslash. Example: a\"b becomes a"b,
     * while a\nb stays unchanged.
     */
    private fun jsonUnescape(s: String): String {
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            if (s[i] == '\\' && i + 1 < s.length) {
                when (s[i + 1]) {
                    '"'  -> { sb.append('"');  i += 2 }
                    '\\' -> { sb.append('\\'); i += 2 }
                    else -> sb.append(s[i++])
                }
            } else {
                sb.append(s[i++])
            }
        }
        return sb.toString()
    }

    /**
     * Reads only flat string-valued pairs from the body between the outer braces; nested objects,
     * numbers and booleans are not decoded. An empty or malformed body yields an empty or partial
     * map rather than an error.
     */
    private fun parseJson(json: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val trimmed = json.trim().removePrefix("{").removeSuffix("}")
        var i = 0
        while (i < trimmed.length) {
            val keyStart = trimmed.indexOf('"', i).takeIf { it >= 0 } ?: break
            val keyEnd = findUnescapedQuote(trimmed, keyStart + 1).takeIf { it >= 0 } ?: break
            val key = jsonUnescape(trimmed.substring(keyStart + 1, keyEnd))
            val colonIdx = trimmed.indexOf(':', keyEnd).takeIf { it >= 0 } ?: break
            val valueStart = trimmed.indexOf('"', colonIdx)
            // A key with no quoted value anywhere after its colon is skipped, and scanning resumes
            // just past that key.
            if (valueStart < 0) {
                i = keyEnd + 1
                continue
            }
            val valueEnd = findUnescapedQuote(trimmed, valueStart + 1).takeIf { it >= 0 } ?: break
            val value = jsonUnescape(trimmed.substring(valueStart + 1, valueEnd))
            // If a key repeats, the later value wins.
            result[key] = value
            i = valueEnd + 1
        }
        return result
    }

    private fun sendResponse(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        // A length of -1 tells the built-in server there is no body; 0 would instead announce a
        // chunked body.
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        // The exchange is always closed here, so callers must not write to it after sendResponse
        // returns.
        ex.close()
    }
}
