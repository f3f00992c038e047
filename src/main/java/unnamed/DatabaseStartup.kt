/*
 * Prepares the database at startup. It logs the boot mode, applies any pending restore, and in
 * client mode tries to refresh the stored client_db_secret from the server with the saved session
 * token before the connection is opened. Every step writes its progress into the shared diag
 * builder through appendLog. If init returns admin credentials, they are published through
 * seededAdminCredentialsState.
 */
package unnamed

import androidx.compose.runtime.MutableState
import auth.SessionManager
import db.DatabaseFactory
import db.DbMode
import kotlinx.coroutines.CoroutineScope
import server.AuthClient

internal class DatabaseStartup(
    private val currentModeState: MutableState<Pair<DbMode, String>>,
    private val diag: StringBuilder,
    private val seededAdminCredentialsState: MutableState<Pair<String, String>?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The getter re-reads currentModeState on every access rather than capturing the pair once, so
     * each use below sees the state's current value.
     */
    private val currentMode: Pair<DbMode, String>
        get() = currentModeState.value

    override suspend fun invoke(scope: CoroutineScope) {
        // Log which mode this install is booting in.
                val (bootMode, bootIp) = currentMode
                // ifBlank substitutes (n/a) so that an empty or whitespace-only IP still gives a
                // readable log line.
                appendLog(diag, "Mode: $bootMode — IP: ${bootIp.ifBlank { "(n/a)" }}")

                // This is called before DatabaseFactory.init, so any restore it applies is done
                // before the connection is opened.
                DatabaseFactory.checkAndApplyPendingRestore()

                // Client mode: refresh client_db_secret from the server before
                // DatabaseFactory.init() opens the H2 connection.
                if (currentMode.first == DbMode.CLIENT) {
                    val savedToken = readSavedToken()
                    val ip = currentMode.second
                    val secretBeforeRaw = readClientDbSecretRaw()
                    // Only the first six characters of the token reach the log; the stored secret
                    // is passed through maskSecret for the same reason.
                    appendLog(diag, "Token de session sauvegardé: ${if (savedToken != null) "présent (${savedToken.take(6)}…)" else "ABSENT"}")
                    appendLog(diag, "client_db_secret local avant rafraîchissement: ${maskSecret(secretBeforeRaw)}")
                    if (savedToken != null) {
                        // Any exception from validateSession is logged and turned into null, so
                        // startup still reaches init and the connection reuses the previously
                        // stored secret.
                        val refreshed = try {
                            AuthClient.validateSession(ip, savedToken)
                        } catch (e: Exception) {
                            appendLog(diag, "validateSession() a levé une exception: ${e.javaClass.simpleName}: ${e.message}")
                            null
                        }
                        if (refreshed != null) {
                            // A successful validation also becomes the current session, even when
                            // the response carries no dbSecret.
                            SessionManager.currentSession = refreshed
                            if (refreshed.dbSecret != null) {
                                // charged compares the server secret with the raw value read
                                // before the refresh and is only used in the log line below.
                                val charged = refreshed.dbSecret != secretBeforeRaw
                                saveClientDbSecret(refreshed.dbSecret)
                                appendLog(diag, "validateSession() OK — client_db_secret rafraîchi: ${maskSecret(refreshed.dbSecret)} (différent d'avant : $charged)")
                            } else {
                                appendLog(diag, "validateSession() OK mais la réponse serveur ne contient PAS de dbSecret — le serveur tourne-t-il une version antérieure à l'authentification H2 ?")
                            }
                        } else {
                            appendLog(diag, "validateSession() a renvoyé null — token invalide/expiré/refusé par le serveur (401), ou serveur injoignable. client_db_secret NON rafraîchi, la connexion va réutiliser l'ancien.")
                        }
                    } else {
                        appendLog(diag, "Pas de token sauvegardé — impossible de rafraîchir le client_db_secret avant la connexion H2.")
                    }
                }

                // init runs in every mode, whatever the refresh outcome. Only a non-null result
                // overwrites seededAdminCredentialsState, so a null leaves any earlier value in
                // place.
                DatabaseFactory.init(currentMode.first, currentMode.second)?.let {
                    seededAdminCredentialsState.value = it
                }
    }
}
