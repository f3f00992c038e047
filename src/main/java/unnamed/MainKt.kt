/*
 * Starts the desktop application: it clears any session, reads the licence state into a shared
 * Ref, starts Koin with appModule, loads an optional window icon and hands everything to the
 * Compose application. The helpers below share one properties file in the user's home directory.
 * Each writer loads the existing file first so other keys survive, then rewrites the whole file.
 * Readers return defaults or null when the file is missing. restartApp relaunches the current
 * command line and then ends this process.
 */
@file:JvmName("MainKt")

package unnamed

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.application
import auth.SessionManager
import db.DbMode
import di.appModule
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import license.LicenseManager
import license.MachineIdProvider
import org.koin.core.context.startKoin

// ─── Utilities (outside application) ─────────────────────────────────────────
fun restartApp() {
    val process = ProcessHandle.current()
    // The command can be unavailable, and then no child process is started.
    val command = process.info().command().orElse(null)
    val arguments = process.info().arguments().orElse(arrayOf())

    if (command != null) {
        val cmdList = listOf(command) + arguments.toList()
        ProcessBuilder(cmdList).inheritIO().start()
    }
    // The process exits with status 0 whether or not a relaunch was started.
    exitProcess(0)
}

fun main() {
    // The session is cleared first, so no earlier session is current when the UI starts.
    SessionManager.clear()
    // A Ref, so the window content sees the state that a licence activation assigns later.
    val licenseState = Ref.ObjectRef<LicenseState>().apply { element = readLicenseState() }

    startKoin {
        modules(appModule)
    }

    // Any failure, such as a missing resource, gives a null icon instead of stopping startup.
    val icon: BitmapPainter? = runCatching {
        val stream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("icons/amanah_logo.png")
        val image = ImageIO.read(stream)
        BitmapPainter(image.toComposeImageBitmap())
    }.getOrNull()

    application(content = MainApplicationContent(icon, licenseState))
}

/**
 * Returns the host address of the first non-loopback address that contains no colon, which
 * excludes IPv6. If there is none, or enumeration throws, it falls back to loopback.
 */
internal fun localAddress(): String = runCatching {
    java.net.NetworkInterface.getNetworkInterfaces()
        .asSequence()
        .flatMap { it.inetAddresses.asSequence() }
        .firstOrNull { !it.isLoopbackAddress && it.hostAddress.indexOf(':') < 0 }
        ?.hostAddress ?: "127.0.0.1"
}.getOrElse { "127.0.0.1" }

internal fun readSavedDbMode(): Pair<DbMode, String> {
    val f = java.io.File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
    if (!f.exists()) return DbMode.LOCAL to ""
    val props = java.util.Properties().apply { f.inputStream().use { load(it) } }
    // The match is exact and case-sensitive, so a missing value, "server" or any unknown text all
    // become LOCAL.
    val mode = when (props.getProperty("db_mode", "LOCAL")) {
        "SERVER" -> DbMode.SERVER
        "CLIENT" -> DbMode.CLIENT
        else     -> DbMode.LOCAL
    }
    return mode to props.getProperty("server_ip", "")
}

internal fun readLicenseState(): LicenseState {
    val machineId = MachineIdProvider.getMachineId()
    // The high-water mark is updated only for a licence that is both valid and unexpired.
    val status    = LicenseManager.checkLicense(machineId)
    // Update high-water mark on every valid startup
    if (status.valid && !status.expired) {
        LicenseManager.updateHighWaterMark(machineId)
    }
    return LicenseState(
        activated       = status.valid && !status.expired,
        machineId       = machineId,
        showWarning     = status.showWarning,
        remainingDisplay = status.remainingDisplay,
        expired         = status.expired,
    )
}

internal fun saveLicenseActivated(dbMode: String = "LOCAL", serverIp: String = "") {
    val f = java.io.File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
    // If the file exists, its keys are loaded before these three are set, so keys such as
    // session_token are kept.
    val props = java.util.Properties().apply {
        if (f.exists()) f.inputStream().use { load(it) }
    }
    props.setProperty("license_activated", "true")
    props.setProperty("db_mode",           dbMode)
    props.setProperty("server_ip",         serverIp)
    f.outputStream().use { props.store(it, "Amanah Compta — auto-generated") }
}

internal fun saveSessionToken(token: String) {
    val f = java.io.File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
    val props = java.util.Properties().apply {
        if (f.exists()) f.inputStream().use { load(it) }
    }
    props.setProperty("session_token", token)
    f.outputStream().use { props.store(it, "Amanah Compta — auto-generated") }
}

internal fun readSavedToken(): String? {
    val f = java.io.File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
    if (!f.exists()) return null
    val props = java.util.Properties().apply { f.inputStream().use { load(it) } }
    // A blank stored token is treated as none, so saving an empty token clears it for readers.
    return props.getProperty("session_token", "").ifBlank { null }
}

internal fun saveClientDbSecret(secret: String) {
    val f = java.io.File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
    val props = java.util.Properties().apply {
        if (f.exists()) f.inputStream().use { load(it) }
    }
    props.setProperty("client_db_secret", secret)
    f.outputStream().use { props.store(it, "Amanah Compta — auto-generated") }
}

/** Lecture brute du secret stocké (sans décodage). */
internal fun readClientDbSecretRaw(): String? {
    val f = java.io.File(System.getProperty("user.home"), ".amanah-compta/settings.properties")
    if (!f.exists()) return null
    val props = java.util.Properties().apply { f.inputStream().use { load(it) } }
    // A blank secret is reported as null, the same as a missing file.
    return props.getProperty("client_db_secret", "").ifBlank { null }
}

/** Représentation masquée d'un secret : affiche la longueur et les 3 premiers caractères. */
internal fun maskSecret(secret: String?): String = when {
    // Null or blank gives "absent"; for example "abcdef" gives "présent (6 car., commence par
    // abc…)".
    secret.isNullOrBlank() -> "absent"
    else -> "présent (${secret.length} car., commence par ${secret.take(3)}…)"
}
