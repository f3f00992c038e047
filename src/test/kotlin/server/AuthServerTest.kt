/*
 * Runs a real AuthServer on a free local port and calls it through AuthClient to check login,
 * session validation and the lockout after repeated failures. setUp creates a custom account, then
 * starts the server; tearDown stops the server and deletes the account again. The last test checks
 * that a UDP discovery server answers a scan.
 */
package server

import java.net.DatagramSocket
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import model.AccountRole
import model.AppCategory
import model.CategoryPermission
import model.DiscoveredServer
import model.UserAccount
import org.junit.After
import org.junit.Before
import org.junit.Test
import repository.AccountRepositoryImpl
import testsupport.TestEnv
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class AuthServerTest {
    private val repo = AccountRepositoryImpl()
    /**
     * Opening a ServerSocket on port 0 picks a free port, and the socket is closed at once so the
     * server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var server: AuthServer
    private var aliceId = 0
    /**
     * The port is added to the username so the account name is unique for each test instance.
     */
    private val alice = "alice_" + port

    @Before fun setUp() {
        TestEnv.start()
        aliceId = runBlocking {
            repo.createAccount(UserAccount(username = alice, role = AccountRole.CUSTOM,
                permissions = mapOf(AppCategory.DONATIONS to CategoryPermission(true, false))), "s3cret")
        }
        // The account must exist before the server starts. The string given here must come back
        // unchanged as session.dbSecret.
        server = AuthServer.start(repo, "db-secret", port)
    }

    @After fun tearDown() {
        server.stop()
        // The delete in tearDown also runs after the test that has already deleted the account.
        runBlocking { repo.delete(aliceId) }
    }

    @Test fun loginThenSessionValidationUntilAccountDeleted() = runBlocking {
        val session = assertNotNull(AuthClient.login("127.0.0.1", alice, "s3cret", port))
        assertEquals(AccountRole.CUSTOM, session.role)
        assertEquals(CategoryPermission(true, false), session.permissions[AppCategory.DONATIONS])
        assertEquals("db-secret", session.dbSecret)

        assertEquals(alice, AuthClient.validateSession("127.0.0.1", session.token, port)?.username)
        assertNull(AuthClient.validateSession("127.0.0.1", "not-a-token", port))
        repo.delete(aliceId)
        // Deleting the account must invalidate a token that was valid a moment before.
        assertNull(AuthClient.validateSession("127.0.0.1", session.token, port))
    }

    @Test fun wrongPasswordRefusedAndFifthFailureLocksOut() = runBlocking {
        assertNull(AuthClient.login("127.0.0.1", "nobody", "s3cret", port))
        // With the unknown-user attempt this makes five failed logins in all.
        repeat(4) { assertNull(AuthClient.login("127.0.0.1", alice, "wrong", port)) }
        // Locked out: even the right password is refused now (429).
        assertNull(AuthClient.login("127.0.0.1", alice, "s3cret", port))
    }

    @Test fun discoveryAnswersAScan() {
        val udpPort = DatagramSocket(0).use { it.localPort }
        // The answer must carry the identifier given here and the fixed ports 9091 and 9092, not
        // the UDP port that was scanned.
        val discovery = DiscoveryServer.start("K7xQ2m", port = udpPort)
        try {
            assertEquals(listOf(DiscoveredServer("K7xQ2m", "127.0.0.1", 9091, 9092)),
                DiscoveryServer.scan("127.0.0.1", 1_000, udpPort))
        } finally {
            discovery.stop()
        }
    }
}
