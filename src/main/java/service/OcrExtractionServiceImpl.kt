/*
 * Turns a PDF or image file into text and then into invoice field suggestions. extractSuggestions
 * runs on the IO dispatcher, picks PDF or image extraction by file extension, and hands any
 * non-blank text to InvoiceFieldExtractor. A PDF's embedded text is used when it is long enough.
 * Otherwise each page is rendered and run through French Tesseract OCR. A fresh Tesseract is built
 * and test-run on each extraction, and every failure along the way turns into empty text rather
 * than an exception.
 */
package service

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sourceforge.tess4j.Tesseract
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

class OcrExtractionServiceImpl : OcrExtractionService {

    /**
     * A trimmed text of 39 characters still triggers OCR, while 40 or more is kept as is.
     */
    private val minNativeTextLength = 40

    override suspend fun extractSuggestions(filePath: String): InvoiceSuggestion = withContext(Dispatchers.IO) {
        val file = File(filePath)
        // Any exception during extraction, such as an unreadable PDF, becomes empty text, so the
        // caller receives an empty InvoiceSuggestion instead of an error.
        val text = runCatching { extractText(file) }.getOrDefault("")
        if (text.isBlank()) InvoiceSuggestion() else InvoiceFieldExtractor.extract(text)
    }

    fun extractText(file: File): String {
        // Matching ignores case, so "scan.PDF" takes the PDF path, and every other extension, or
        // none, goes to image OCR.
        val extension = file.extension.lowercase()
        return if (extension == "pdf") {
            extractFromPdf(file)
        } else {
            extractFromImage(file)
        }
    }

    private fun extractFromPdf(file: File): String {
        // use closes the document on every return path, including the early return@use exits.
        return PDDocument.load(file).use { document ->
            val nativeText = runCatching { PDFTextStripper().getText(document) }.getOrDefault("")
            if (nativeText.trim().length >= minNativeTextLength) {
                return@use nativeText
            }
            // Too little embedded text: fall back to OCR of each rendered page
            val tesseract = createTesseract() ?: return@use nativeText
            val renderer = PDFRenderer(document)
            val builder = StringBuilder()
            for (pageIndex in 0 until document.numberOfPages) {
                // A page that fails to render or OCR is skipped, so its text is missing from the
                // result.
                runCatching {
                    val image = renderer.renderImageWithDPI(pageIndex, 300f)
                    builder.appendLine(tesseract.doOCR(image))
                }
            }
            builder.toString()
        }
    }

    private fun extractFromImage(file: File): String {
        val tesseract = createTesseract() ?: return ""
        // ImageIO.read yields null for formats it cannot decode, and that also ends in empty text.
        val image = runCatching { ImageIO.read(file) }.getOrNull() ?: return ""
        return runCatching { tesseract.doOCR(image) }.getOrDefault("")
    }

    private fun createTesseract(): Tesseract? {
        return runCatching {
            // Inside the inline runCatching, this return exits createTesseract with null.
            val tessdataDir = resolveTessDataDir() ?: return null
            val tesseract = Tesseract().apply {
                setDatapath(tessdataDir)
                setLanguage("fra")
            }
            // Trial run so a broken setup yields null instead of failing later
            tesseract.doOCR(BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB))
            tesseract
        }.getOrNull()
    }

    private fun resolveTessDataDir(): String? {
        // The packaged resources directory is tried first, then two paths relative to the working
        // directory.
        val resourcesDir = System.getProperty("compose.application.resources.dir")
        if (resourcesDir != null) {
            val packagedTessData = File(resourcesDir, "tessdata")
            if (packagedTessData.exists()) return packagedTessData.absolutePath
        }

        val dev = File("composeApp/resources/common/tessdata")
        if (dev.exists()) return dev.absolutePath

        val devAlt = File("resources/common/tessdata")
        if (devAlt.exists()) return devAlt.absolutePath

        return null
    }
}
