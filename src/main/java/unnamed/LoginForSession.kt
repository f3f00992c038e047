package unnamed

import auth.SessionManager
import model.UserSession
import server.AuthClient

internal class LoginForSession : suspend (String, String, String) -> UserSession? {
    override suspend fun invoke(p1: String, p2: String, p3: String): UserSession? {
        val (ip, user, pass) = Triple(p1, p2, p3)
                        // Stores the session like LoginAndRestart but records no licence and does
                        // not restart; null means nothing was saved.
                        return AuthClient.login(ip, user, pass)?.also {
                            SessionManager.currentSession = it
                            saveSessionToken(it.token)
                            it.dbSecret?.let(::saveClientDbSecret)
                        }
    }
}
