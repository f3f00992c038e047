package service

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker représentant une passe unique de sélection de fichier source
 * (.xlsx, .xls ou .csv) via un dialogue AWT.
 *
 * Usage :
 * ```kotlin
 * val path: String? = PickFileWorker().run()
 * ```
 */
internal class PickFileWorker {

    /**
     * Exécute le sélecteur de fichier sur [Dispatchers.IO].
     *
     * @return Chemin absolu du fichier sélectionné, null si l'utilisateur a
     *         annulé le dialogue.
     */
    suspend fun run(): String? = withContext(Dispatchers.IO) {
        val dialog = FileDialog(null as Frame?, "Sélectionner un fichier", FileDialog.LOAD)
        dialog.setFile("*.xlsx;*.xls;*.csv")
        // FileDialog is modal, so this blocks until the user confirms or cancels.
        dialog.isVisible = true
        // Cancelling leaves directory and file null, so either one missing means no selection.
        val dir = dialog.directory ?: return@withContext null
        val file = dialog.file ?: return@withContext null
        File(dir, file).absolutePath
    }
}
