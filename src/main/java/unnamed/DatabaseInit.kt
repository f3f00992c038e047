/*
 * Runs database startup on the IO dispatcher and reports the result through Compose state: dbReady
 * becomes true only if startup finishes without an exception, and dbError holds the message if it
 * fails. Outside client mode, it then migrates legacy credentials. If an admin bootstrap is
 * needed, it marks local authentication as neither configured nor unlocked. The diagnostic buffer
 * is shared with the startup step and, on failure, is appended with a timestamp to a log file in
 * the user's home folder.
 */
package unnamed

import androidx.compose.runtime.MutableState
import auth.LocalAccounts
import db.DbMode
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.Pair
import repository.AccountRepository

/**
 * Initialise (ou ré-initialise) la base de données au démarrage de l'application.
 */
internal suspend fun initDatabase(
    dbReady: MutableState<Boolean>,
    dbError: MutableState<String?>,
    currentMode: MutableState<Pair<DbMode, String>>,
    seededAdminCredentials: MutableState<Pair<String, String>?>,
    accountRepo: AccountRepository,
    localAuthConfigured: MutableState<Boolean>,
    localAuthUnlocked: MutableState<Boolean>,
) {
    // Both are cleared first, so a retry shows neither the previous success nor the previous error
    // while startup runs.
    dbReady.value = false
    dbError.value = null
    val diag = StringBuilder()
    try {
        withContext(Dispatchers.IO, DatabaseStartup(currentMode, diag, seededAdminCredentials))
        if (currentMode.value.first != DbMode.CLIENT) {
            // Les échecs de migration et de bootstrap sont ignorés.
            try {
                LocalAccounts.migrateLegacyCredentialsIfNeeded(accountRepo)
            } catch (_: Throwable) { }
            try {
                val needBoot = LocalAccounts.needsAdminBootstrap(accountRepo)
                if (needBoot) {
                    localAuthConfigured.value = false
                    localAuthUnlocked.value = false
                }
            } catch (_: Throwable) { }
        }
        dbReady.value = true
    } catch (e: Exception) {
        appendLog(diag, "DatabaseFactory.init() a échoué: ${e.javaClass.simpleName}: ${e.message}")
        // If the exception has no message, its class name is used, so the error state is never
        // left null after a failure.
        dbError.value = e.message ?: e.javaClass.simpleName
        try {
            val logFile = File(System.getProperty("user.home"), ".amanah-compta/dernier-echec.log")
            logFile.parentFile.mkdirs()
            logFile.appendText("\n--- ${LocalDateTime.now()} ---\n$diag")
        } catch (_: Throwable) { }
    }
}

/**
 * Each entry ends with a newline, so the log gets one line per message.
 */
internal fun appendLog(diag: StringBuilder, line: String) {
    diag.append(line).append('\n')
}
