package service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker représentant une passe unique de sélection du répertoire de sortie.
 *
 * Stratégie :
 *  - d'abord le FolderBrowserDialog de Windows Forms, lancé via PowerShell ;
 *  - en cas d'échec du lancement, `JFileChooser` (Swing) en mode DIRECTORIES_ONLY.
 */
internal class PickFolderWorker {

    /**
     * Exécute le sélecteur de dossier sur [Dispatchers.IO].
     *
     * @return Chemin absolu du dossier sélectionné, null si l'utilisateur a
     *         annulé le dialogue.
     */
    suspend fun run(): String? = withContext(Dispatchers.IO) {
        // Dialogue natif FolderBrowserDialog via PowerShell
        try {
            // ${'$'} emits a literal dollar so Kotlin does not interpolate the PowerShell
            // variables. The script prints the chosen path, or an empty string on cancel.
            val psScript = """
                Add-Type -AssemblyName System.Windows.Forms
                ${'$'}dialog = New-Object System.Windows.Forms.FolderBrowserDialog
                ${'$'}dialog.Description = 'Sélectionner le dossier de sortie'
                if (${'$'}dialog.ShowDialog() -eq 'OK') { ${'$'}dialog.SelectedPath } else { '' }
            """.trimIndent()
            val process = ProcessBuilder("powershell", "-NoProfile", "-Command", psScript)
                .start()
            // Stdout is read to the end before waitFor, so the process cannot stall on a full
            // pipe.
            val text = process.inputStream.bufferedReader().readText().trim()
            process.waitFor()
            // A cancel or a non-zero exit returns null. Only an exception, such as powershell
            // being absent, falls back to the Swing chooser.
            if (process.exitValue() == 0 && text.isNotBlank()) text else null
        } catch (_: Exception) {
            // Repli sur JFileChooser (Swing)
            val chooser = javax.swing.JFileChooser().apply {
                fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY
                dialogTitle = "Sélectionner le dossier de sortie"
            }
            val result = chooser.showOpenDialog(null)
            if (result == javax.swing.JFileChooser.APPROVE_OPTION) {
                chooser.selectedFile.absolutePath
            } else null
        }
    }
}
