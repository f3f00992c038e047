/*
 * Logs in to the server and, on success, makes the result the current session and saves its token
 * and any database secret before returning it. A failed login returns null and saves nothing.
 */
package unnamed

import auth.SessionManager
import model.UserSession
import server.AuthClient

internal class LoginForSession : suspend (String, String, String) -> UserSession? {
    override suspend fun invoke(ip: String, user: String, pass: String): UserSession? {
                        return AuthClient.login(ip, user, pass)?.also {
                            SessionManager.currentSession = it
                            saveSessionToken(it.token)
                            it.dbSecret?.let(::saveClientDbSecret)
                        }
    }
}
