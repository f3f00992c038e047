package pdf

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.awt.Desktop
import java.io.ByteArrayOutputStream
import java.io.File

object PdfGenerator {

    /**
     * Génère un PDF depuis du HTML et retourne les octets du fichier.
     */
    fun generateToBytes(html: String): ByteArray {
        // The whole PDF is held in memory before it is returned.
        val os = ByteArrayOutputStream()
        PdfRendererBuilder()
            .useFastMode()
            .withHtmlContent(html, null)
            .toStream(os)
            .run()
        return os.toByteArray()
    }

    /**
     * Sauvegarde un PDF (bytes) dans ~/Amanah Compta/PDF/ et l'ouvre.
     * Si [customOutputPath] n'est pas vide, l'utilise.
     * Retourne le fichier créé.
     */
    fun saveAndOpen(bytes: ByteArray, filename: String, customOutputPath: String = ""): File {
        val dir = if (customOutputPath.isNotBlank())
            File(customOutputPath)
        else
            File(System.getProperty("user.home"), "Amanah Compta/PDF")
        // An existing directory is fine here. A file with the same name is overwritten by
        // writeBytes.
        dir.mkdirs()
        val file = File(dir, filename)
        file.writeBytes(bytes)
        // Opening fails on headless systems or when no viewer is set up. The error is swallowed so
        // the saved file is still returned.
        try {
            Desktop.getDesktop().open(file)
        } catch (e: Exception) {
            // ouverture impossible : le fichier reste enregistré
        }
        return file
    }
}
