/*
 * One end-to-end test drives DatabaseStartup against real files in the test home directory.
 */
package db

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import model.Donor
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import repository.DonorRepository
import testsupport.TestEnv
import unnamed.DatabaseStartup

class BackupRestoreTest {
    /** A backup staged for restore replaces the database at the next start; the licence keys stay. */
    @Test
    fun theNextStartRestoresTheStagedBackupAndKeepsTheLicenceKeys() = runBlocking {
        TestEnv.start()
        val donors = TestEnv.get<DonorRepository>()
        val dir = File(TestEnv.home, ".amanah-compta")
        // This row goes into the backup, and the row inserted later does not, so only "Avant" may
        // remain after restore.
        donors.insert(Donor(lastName = "Avant"))
        // The archive the export writes (H2's BACKUP plus settings), unpacked where the import stages it.
        val zip = File(TestEnv.home, "backup.zip")
        transaction { exec("BACKUP TO '${zip.path}'") }
        val staging = File(dir, "restore_staging").apply { mkdirs() }
        ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { e -> File(staging, e.name).outputStream().use { z.copyTo(it) } }
        }
        // These staged settings predate the key appended below, so the key survives only if
        // restore keeps the live file's licence entries.
        File(dir, "settings.properties").copyTo(File(staging, "settings.properties"))
        // This marker tells the next start that a restore is pending.
        File(dir, "restore-pending").createNewFile()

        donors.insert(Donor(lastName = "Après"))
        File(dir, "settings.properties").appendText("\nlicense_key=KEEP-THIS-KEY\n")
        runCatching { transaction { exec("SHUTDOWN") } } // closes the database as the program's exit does
        DatabaseStartup(mutableStateOf(DbMode.LOCAL to ""), StringBuilder(), mutableStateOf(null)).invoke(this)

        assertEquals(listOf("Avant"), donors.getAll().map { it.lastName })
        assertTrue(File(dir, "settings.properties").readText().contains("license_key=KEEP-THIS-KEY"))
        // Restore must remove both the marker and the staging directory, so it does not run again
        // at the following start.
        assertFalse(File(dir, "restore-pending").exists() || staging.exists())
    }
}
