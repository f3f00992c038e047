/*
 * Derives a stable 16-hex-character machine identifier by reading an OS-specific hardware or
 * system serial and hashing it with SHA-256. On Windows it tries the first disk's serial via wmic
 * and then the C: volume serial. On macOS it parses the hardware UUID from system_profiler, and on
 * Linux it reads /etc/machine-id. When no serial is found, a random UUID stored in a properties
 * file under the user's home is hashed instead, so later runs get the same id. The command helpers
 * return null on any exception or after a five-second timeout.
 */
package license

import java.io.File
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.security.MessageDigest

object MachineIdProvider {

    fun getMachineId(): String {
        val rawSerial = getHardwareSerial()
        if (rawSerial != null) return hashId(rawSerial)
        return hashId(getOrCreateFallbackId())
    }

    private fun getHardwareSerial(): String? {
        val os = System.getProperty("os.name", "").lowercase(Locale.ROOT)
        return when {
            os.contains("win") -> getWindowsSerial()
            os.contains("mac") -> getMacSerial()
            // "nux" matches Linux and "nix" matches Unix names; any other OS yields null, which
            // sends getMachineId to the stored fallback id.
            os.contains("nux") || os.contains("nix") -> getLinuxSerial()
            else -> null
        }
    }

    private fun getWindowsSerial(): String? {
        // Try wmic
        runCommand("wmic", "diskdrive", "where", "Index=0", "get", "SerialNumber")?.let { return it }
        // Fallback: vol C:
        val volOutput = runCommandRaw("cmd", "/c", "vol", "C:") ?: return null
        // The volume serial appears as two four-hex-digit groups joined by a dash, so only that
        // token is kept from the surrounding vol text.
        val match = Regex("([A-F0-9]{4}-[A-F0-9]{4})", RegexOption.IGNORE_CASE).find(volOutput)
        return match?.value
    }

    private fun getMacSerial(): String? {
        val output = runCommandRaw("system_profiler", "SPHardwareDataType") ?: return null
        val match = Regex("Hardware UUID:\\s*(.+)", RegexOption.IGNORE_CASE).find(output)
        return match?.groupValues?.get(1)?.trim()
    }

    private fun getLinuxSerial(): String? {
        val machineIdFile = File("/etc/machine-id")
        if (machineIdFile.exists()) {
            val id = machineIdFile.readText().trim()
            if (id.isNotBlank()) return id
        }
        return null
    }

    private fun runCommand(vararg cmd: String): String? {
        return try {
            val process = ProcessBuilder(*cmd)
                .redirectErrorStream(true)
                .start()
            // Draining stdout before waiting keeps a process that writes a lot from stalling on a
            // full pipe buffer.
            val output = process.inputStream.reader().buffered().readText()
            val finished = process.waitFor(5, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                return null
            }
            // First non-blank line that isn't the echoed column header
            output.lines()
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() && !it.equals(cmd.last(), ignoreCase = true) }
        } catch (_: Exception) {
            null
        }
    }

    private fun runCommandRaw(vararg cmd: String): String? {
        return try {
            val process = ProcessBuilder(*cmd)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.reader().buffered().readText()
            val finished = process.waitFor(5, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                return null
            }
            output
        } catch (_: Exception) {
            null
        }
    }

    private fun hashId(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashed = digest.digest(raw.trim().toByteArray(Charsets.UTF_8))
        // The 32-byte digest becomes 64 hex characters, and only the first 16 are kept.
        return hashed.joinToString("") { "%02x".format(it) }.take(16)
    }

    private fun getOrCreateFallbackId(): String {
        val dir = File(System.getProperty("user.home"), ".amanah-compta")
        dir.mkdirs()
        val propsFile = File(dir, "settings.properties")
        val props = Properties()
        // Existing properties are loaded first because store rewrites the whole file, and other
        // keys survive only if they are in props.
        if (propsFile.exists()) propsFile.inputStream().use { props.load(it) }
        var id = props.getProperty("machine_id_fallback", "")
        if (id.isBlank()) {
            id = UUID.randomUUID().toString()
            props.setProperty("machine_id_fallback", id)
            propsFile.outputStream().use { props.store(it, "Amanah Compta — auto-generated") }
        }
        return id
    }
}
