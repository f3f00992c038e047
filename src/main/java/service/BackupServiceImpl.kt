/*
 * Backs up and restores the application's data through native file dialogs, returning false when
 * the user cancels or any step throws. Export has H2 write a database backup zip to a temporary
 * file. It then copies that zip's entries, the settings file and the attachment and signature
 * folder trees into the chosen zip under the prefixes justificatifs/ and signatures/. Import first
 * checks that the zip holds a root entry amanah.mv.db. It then unpacks every entry into
 * restore_staging under the data directory and creates a restore-pending marker file there. File
 * work runs on the IO dispatcher; the dialogs run on Main.
 */
package service

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.exposed.sql.transactions.transaction
import util.AttachmentPaths
import util.SignatureStampPaths

class BackupServiceImpl : BackupService {

    /**
     * Data directory under the user's home; the settings file, the staging folder and the restore
     * marker all live here.
     */
    private fun getDbDir(): File = File(System.getProperty("user.home"), ".amanah-compta")

    /**
     * Cancelling the dialog returns false before any work is done; any exception inside
     * runCatching also yields false.
     */
    override suspend fun exportBackup(): Boolean = withContext(Dispatchers.IO) {
        val destPath = pickSaveLocation() ?: return@withContext false
        runCatching {
            val tmpZip = createSecureTempFile("amanah_h2_backup", ".zip")
            // The hook deletes the temporary backup if the JVM exits mid-export; the finally block
            // removes it again so hooks do not pile up across exports.
            val shutdownHook = Thread { tmpZip.delete() }
            Runtime.getRuntime().addShutdownHook(shutdownHook)
            try {
            // Quotes are doubled so the path stays a single SQL string literal
            val absoluteTmpPath = tmpZip.absolutePath.replace("\\", "/").replace("'", "''")
            // H2's BACKUP TO statement writes a zip of the database to the given path, run inside
            // an Exposed transaction.
            transaction { exec("BACKUP TO '$absoluteTmpPath'") }

            val settingsFile = File(getDbDir(), "settings.properties")
            ZipOutputStream(FileOutputStream(destPath)).use { zos ->
                // 1. Database
                ZipInputStream(FileInputStream(tmpZip)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        // Entries are copied by name only, so the database files stay at the zip
                        // root, where importBackup looks for amanah.mv.db.
                        zos.putNextEntry(ZipEntry(entry.name))
                        zis.copyTo(zos)
                        zos.closeEntry()
                        entry = zis.nextEntry
                    }
                }
                // 2. Settings
                if (settingsFile.exists()) {
                    zos.putNextEntry(ZipEntry("settings.properties"))
                    settingsFile.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
                // 3. Justificatifs — preserve directory tree
                val justificatifsDir = AttachmentPaths.baseDir()
                if (justificatifsDir.exists()) {
                    // walkTopDown also yields directories, so only files are kept; a file at
                    // baseDir/sub/a.pdf becomes the entry justificatifs/sub/a.pdf with forward
                    // slashes on every platform.
                    justificatifsDir.walkTopDown()
                        .filter { it.isFile }
                        .forEach { file ->
                            val relativePath = justificatifsDir.toPath()
                                .relativize(file.toPath()).toString()
                                .replace("\\", "/")
                            zos.putNextEntry(ZipEntry("justificatifs/$relativePath"))
                            file.inputStream().use { it.copyTo(zos) }
                            zos.closeEntry()
                        }
                }
                // 4. Signatures & tampons de l'association — preserve directory tree
                val signaturesDir = SignatureStampPaths.baseDir()
                if (signaturesDir.exists()) {
                    signaturesDir.walkTopDown()
                        .filter { it.isFile }
                        .forEach { file ->
                            val relativePath = signaturesDir.toPath()
                                .relativize(file.toPath()).toString()
                                .replace("\\", "/")
                            zos.putNextEntry(ZipEntry("signatures/$relativePath"))
                            file.inputStream().use { it.copyTo(zos) }
                            zos.closeEntry()
                        }
                }
            }
            } finally {
                tmpZip.delete()
                // removeShutdownHook throws IllegalStateException if shutdown is already under
                // way; runCatching keeps that from failing the export.
                runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
            }
        }.isSuccess
    }

    /**
     * Requests owner-only read/write on POSIX filesystems; where POSIX attributes are unsupported,
     * Files.createTempFile throws UnsupportedOperationException and the plain temp file with
     * default permissions is used.
     */
    private fun createSecureTempFile(prefix: String, suffix: String): File =
        try {
            Files.createTempFile(
                prefix,
                suffix,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
            ).toFile()
        } catch (e: UnsupportedOperationException) {
            File.createTempFile(prefix, suffix)
        }

    override suspend fun importBackup(): Boolean = withContext(Dispatchers.IO) {
        val zipPath = pickBackupFile() ?: return@withContext false
        runCatching {
            // The first pass only checks for the database entry, so a zip without one fails before
            // the existing staging folder is touched.
            val hasDb = ZipInputStream(FileInputStream(zipPath)).use { zis ->
                var found = false
                var entry = zis.nextEntry
                while (entry != null) {
                    if (entry.name == "amanah.mv.db") {
                        found = true
                        break
                    }
                    entry = zis.nextEntry
                }
                found
            }
            if (!hasDb) throw IllegalStateException("amanah.mv.db not found in zip")

            val stagingDir = File(getDbDir(), "restore_staging")
            // Clears leftovers from an earlier import so stale files are not mixed into the new
            // restore.
            stagingDir.deleteRecursively()
            stagingDir.mkdirs()
            val stagingRoot = stagingDir.toPath().normalize()
            ZipInputStream(FileInputStream(zipPath)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // Rejects entries that escape the staging root; a name like ../x resolves
                    // outside stagingRoot and aborts the whole import.
                    val resolved = stagingRoot.resolve(entry.name).normalize()
                    if (!resolved.startsWith(stagingRoot)) {
                        throw IllegalStateException("Entrée de sauvegarde invalide (chemin hors dossier) : ${entry.name}")
                    }
                    val outFile = resolved.toFile()
                    outFile.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, so each file receives only its
                    // own bytes.
                    FileOutputStream(outFile).use { zis.copyTo(it) }
                    entry = zis.nextEntry
                }
            }

            // createNewFile returns false when the marker already exists; that result is ignored,
            // so the import still reports success.
            File(getDbDir(), "restore-pending").createNewFile()
        }.isSuccess
    }

    /**
     * Suggests a name dated yyyyMMdd and appends .zip when missing, so a chosen name "backup"
     * becomes "backup.zip".
     */
    private suspend fun pickSaveLocation(): String? = withContext(Dispatchers.Main) {
        val date = SimpleDateFormat("yyyyMMdd").format(Date())
        val frame = Frame()
        try {
            val dialog = FileDialog(frame, "Sauvegarder les données", FileDialog.SAVE)
            dialog.file = "amanah_backup_$date.zip"
            dialog.isVisible = true
            // A null directory or file means the dialog was closed without a choice.
            val dir = dialog.directory ?: return@withContext null
            val file = dialog.file ?: return@withContext null
            val result = File(dir, file).absolutePath
            if (result.endsWith(".zip", ignoreCase = true)) result else "$result.zip"
        } finally {
            // The hidden parent Frame is disposed even on early return so no native window
            // resources linger.
            frame.dispose()
        }
    }

    private suspend fun pickBackupFile(): String? = withContext(Dispatchers.Main) {
        val frame = Frame()
        try {
            val dialog = FileDialog(frame, "Sélectionner une sauvegarde", FileDialog.LOAD)
            dialog.file = "*.zip"
            dialog.isVisible = true
            val dir = dialog.directory ?: return@withContext null
            val file = dialog.file ?: return@withContext null
            // No extension check is made here; a non-zip file fails later while reading entries
            // and import returns false.
            File(dir, file).absolutePath
        } finally {
            frame.dispose()
        }
    }
}
