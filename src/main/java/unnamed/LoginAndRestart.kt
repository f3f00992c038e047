/*
 * Logs in to the server at the given IP and, on success, stores the session, its token and any
 * database secret. It then records client activation for that IP and restarts the app.
 */
package unnamed

import auth.SessionManager
import server.AuthClient

internal class LoginAndRestart : suspend (String, String, String) -> Boolean {
    override suspend fun invoke(p1: String, p2: String, p3: String): Boolean {
        val (ip, user, pass) = Triple(p1, p2, p3)
                            val session = AuthClient.login(ip, user, pass)
                            return if (session != null) {
                                SessionManager.currentSession = session
                                saveSessionToken(session.token)
                                // When the session has no dbSecret, saveClientDbSecret is not
                                // called.
                                session.dbSecret?.let(::saveClientDbSecret)
                                saveLicenseActivated("CLIENT", ip)
                                restartApp()
                                // true is returned only after restartApp; a failed login returns
                                // false and saves nothing.
                                true
                            } else false
    }
}
