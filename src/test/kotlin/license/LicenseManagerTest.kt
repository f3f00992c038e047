/*
 * Tests the licence gate against a temporary settings file. LicenseManager is pointed at that file
 * before each test and released after it.
 */
package license

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class LicenseManagerTest {
    private val settings = File(Files.createTempDirectory("lic").toFile(), "settings.properties")

    /**
     * Each call rewrites the whole file with only the given pairs, so earlier keys such as
     * license_key disappear.
     */
    private fun write(vararg kv: Pair<String, String>) =
        settings.outputStream().use { out -> Properties().apply { kv.forEach { setProperty(it.first, it.second) } }.store(out, null) }

    private fun read() = Properties().apply { settings.inputStream().use { load(it) } }

    @Before fun setUp() { LicenseManager.propsFileOverride = settings }
    @After fun tearDown() { LicenseManager.propsFileOverride = null }

    @Test fun nothingButAnAcceptedKeyPassesTheGate() {
        // No file has been written yet, so the gate stays shut.
        assertFalse(LicenseManager.checkLicense("m1").valid)
        val now = System.currentTimeMillis().toString()
        write("license_key" to "ANY-KEY", "license_activated" to "true", "license_activation_ms" to now,
              "license_last_seen" to now, "license_integrity" to "0".repeat(64))
        // Entries written by hand, without a key the service accepted, do not pass.
        assertFalse(LicenseManager.checkLicense("m1").valid)
        write("license_activated" to "true", "db_mode" to "CLIENT", "server_ip" to "127.0.0.1")
        // Client mode with a server address and no key does not pass either.
        assertFalse(LicenseManager.checkLicense("m1").valid)
    }

    @Test fun refusedKeyActivatesNothing() = runBlocking {
        // Port 0 lets the system pick a free port; the stub always answers 403 with ok false.
        val service = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/activate") { ex ->
                val body = """{"ok":false}""".toByteArray()
                ex.sendResponseHeaders(403, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            write("license_service_url" to "http://127.0.0.1:${service.address.port}/activate")
            // A refused key returns false, leaves license_key unwritten and keeps the gate shut.
            assertFalse(LicenseManager.validateAndActivate("ANY-KEY", "m1"))
            assertEquals(null, read().getProperty("license_key"))
            assertFalse(LicenseManager.checkLicense("m1").valid)
        } finally {
            service.stop(0)
        }
    }

    @Test fun highWaterMarkNeverMovesBack() {
        // Writes a last-seen mark one day ahead; the update must keep it rather than pull it back
        // to the current time.
        val future = (System.currentTimeMillis() + 86_400_000L).toString()
        write("license_last_seen" to future)
        LicenseManager.updateHighWaterMark("m1")
        assertEquals(future, read().getProperty("license_last_seen"))
    }
}
