/*
 * Runs a local HTTP server that serves whatever JSON is in feed, then checks what
 * UpdateChecker.checkForUpdate returns for that response. Each check writes feed before it makes
 * its request, because the handler reads the field on every request.
 */
package update

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import kotlin.test.assertEquals

class UpdateCheckerTest {
    private var feed = ""
    /**
     * Port 0 makes the system choose a free port, and url reads that port back afterwards, so url
     * must be declared below server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/latest.json") { ex ->
            val body = feed.toByteArray()
            // The length header is the byte count, which can differ from the string's character
            // count.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/latest.json"

    /**
     * JUnit builds a new instance for each test, so every test starts its own server and stops it
     * here.
     */
    @After fun tearDown() = server.stop(0)

    private fun check(latest: String, current: String): UpdateCheckResult {
        feed = """{"latestVersion": "$latest", "downloadUrl": "http://127.0.0.1/amanah-$latest.msi"}"""
        return runBlocking { UpdateChecker.checkForUpdate(current, url) }
    }

    @Test fun newerVersionIsAvailableComparedNumerically() {
        assertEquals(UpdateCheckResult.Available(UpdateInfo("1.0.16", "http://127.0.0.1/amanah-1.0.16.msi")),
            check("1.0.16", "1.0.15"))
        // As text, "1.0.9" sorts after "1.0.15", so UpToDate here shows that versions are compared
        // part by part as numbers.
        assertEquals(UpdateCheckResult.UpToDate, check("1.0.9", "1.0.15"))
        assertEquals(UpdateCheckResult.UpToDate, check("1.0.15", "1.0.15"))
    }

    @Test fun badFeedOrMissingServerFails() {
        feed = "<html>not a feed</html>"
        assertEquals(UpdateCheckResult.CheckFailed, runBlocking { UpdateChecker.checkForUpdate("1.0.15", url) })
        assertEquals(UpdateCheckResult.CheckFailed,
            runBlocking { UpdateChecker.checkForUpdate("1.0.15", "http://127.0.0.1:${server.address.port}/missing") })
    }
}
