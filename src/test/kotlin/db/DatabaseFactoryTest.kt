/*
 * Verifies a first local start: the H2 file exists, the schema holds the expected tables and
 * default data is seeded. A second init then runs on the same files.
 */
package db

import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import repository.BankAccountRepository
import repository.VirtualAccountRepository
import testsupport.TestEnv
import java.io.File

class DatabaseFactoryTest {
    @Test
    fun localInitCreatesTablesAndSeedsThenReopens() {
        TestEnv.start()
        val dir = File(TestEnv.home, ".amanah-compta")
        assertTrue(File(dir, "amanah.mv.db").exists())
        val tables = transaction {
            exec("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'") { it.next(); it.getInt(1) }
        }
        // A fixed count of tables in the PUBLIC schema; adding or removing a table changes it.
        assertEquals(52, tables)
        runBlocking {
            assertTrue(TestEnv.get<VirtualAccountRepository>().getAll().any { it.categoryKey == "GENERAL" })
            // Exactly one seeded bank account, numbered 512000.
            assertEquals("512000", TestEnv.get<BankAccountRepository>().getAll().single().pcgNumber)
        }
        // Second start on the same files: the saved secret opens it again, seeds are not repeated.
        DatabaseFactory.init(DbMode.LOCAL)
        runBlocking { assertEquals(1, TestEnv.get<BankAccountRepository>().getAll().size) }
    }
}
