/*
 * Feeds the statement parser OFX, QFX, QIF and generated PDF files and checks labels, signed
 * amounts, dates and ending balances. Then it checks the invoice suggestions taken from a PDF's
 * text and from a PNG read by OCR. Every input file is written to one temporary directory.
 */
package service

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import pdf.PdfGenerator

/** Bank statements (OFX, QFX, QIF, PDF) and invoice suggestions (native PDF text, then Tesseract on an image). */
class BankOcrTest {
    private val dir = Files.createTempDirectory("bank").toFile()
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }
    /**
     * Calendar field indexes 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR. MONTH is zero-based,
     * hence + 1, so the result reads dd/MM/yyyy.
     */
    private fun day(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }.let { "%02d/%02d/%d".format(it[5], it[2] + 1, it[1]) }
    private val bank = BankStatementImportServiceImpl()

    private val ofx = """OFXHEADER:100
DATA:OFXSGML
VERSION:102

<OFX><BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS>
<STMTRS><CURDEF>EUR<BANKACCTFROM><BANKID>1<ACCTID>2<ACCTTYPE>CHECKING</BANKACCTFROM>
<BANKTRANLIST><DTSTART>20240301<DTEND>20240331
<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20240305<TRNAMT>150.00<FITID>A1<NAME>VIR M DUPONT<MEMO>DON</STMTTRN>
<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240307<TRNAMT>-42.50<FITID>A2<NAME>EDF</STMTTRN>
</BANKTRANLIST><LEDGERBAL><BALAMT>1107.50<DTASOF>20240331</LEDGERBAL></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>
"""

    @Test fun statementsInEachFormat() = runBlocking {
        for (ext in listOf("ofx", "qfx")) {
            val s = bank.parseStatement(file("releve.$ext", ofx).path)
            // The label joins NAME and MEMO with " — ". The second transaction has no MEMO, so its
            // label is NAME alone. DEBIT amounts keep their minus sign.
            assertEquals(listOf("VIR M DUPONT — DON" to 150.0, "EDF" to -42.5), s.transactions.map { it.label to it.amount })
            assertEquals(listOf("A1", "A2"), s.transactions.map { it.externalId })
            assertEquals("05/03/2024", day(s.transactions[0].date))
            // The ending balance comes from LEDGERBAL/BALAMT.
            assertEquals(1107.5, s.endingBalance!!, 0.001)
        }
        // The QIF amounts use French notation: "-12,50" gives -12.5 and "1.250,00" gives 1250.0.
        // The second date uses the DD/MM'YY form. The P line or, when absent, the M line becomes
        // the label.
        val qif = bank.parseStatement(file("releve.qif", "!Type:Bank\nD05/03/2024\nT-12,50\nPBoulangerie\n^\nD06/03'24\nT1.250,00\nMVirement reçu\n^\n").path)
        assertEquals(listOf("Boulangerie" to -12.5, "Virement reçu" to 1250.0), qif.transactions.map { it.label to it.amount })
        assertEquals(listOf("05/03/2024", "06/03/2024"), qif.transactions.map { day(it.date) })

        // The Débit column becomes a negative amount and the Crédit column a positive one. "1
        // 200,00" has a space as thousands separator. The "Nouveau solde" row is not a transaction
        // but gives the ending balance of 2176.1.
        val html = """<html><body><table style="width:100%"><tr><th>Date</th><th>Libellé</th><th>Débit</th><th>Crédit</th></tr>
            <tr><td>04/03/2024</td><td>CB SUPERMARCHE</td><td>23,90</td><td></td></tr>
            <tr><td>08/03/2024</td><td>VIR RECU ASSOC</td><td></td><td>1 200,00</td></tr>
            <tr><td></td><td>Nouveau solde au 31/03/2024</td><td></td><td>2 176,10</td></tr></table></body></html>"""
        val pdf = File(dir, "releve.pdf").apply { writeBytes(PdfGenerator.generateToBytes(html)) }
        val s = bank.parseStatement(pdf.path)
        assertEquals(listOf("CB SUPERMARCHE" to -23.9, "VIR RECU ASSOC" to 1200.0), s.transactions.map { it.label to it.amount })
        assertEquals(2176.1, s.endingBalance!!, 0.001)
        // The last line of a page ends there and does not run into the first line of the next page.
        val twoPages = html.replace("<tr><td>08/03", "</table><table style=\"width:100%;page-break-before:always\"><tr><td>08/03")
        val split = bank.parseStatement(File(dir, "releve2.pdf").apply { writeBytes(PdfGenerator.generateToBytes(twoPages)) }.path)
        assertEquals(s.transactions.map { it.label to it.amount }, split.transactions.map { it.label to it.amount })
    }

    @Test fun invoiceSuggestionsFromPdfTextAndFromOcr() = runBlocking {
        // The program looks for <compose.application.resources.dir>/tessdata: point it at Debian's tesseract-ocr-fra.
        File("/usr/share/tesseract-ocr").listFiles()?.firstOrNull { File(it, "tessdata/fra.traineddata").isFile }
            ?.let { System.setProperty("compose.application.resources.dir", it.path) }
        val ocr = OcrExtractionServiceImpl()
        val invoice = "<html><body><p>Boulangerie Dupain</p><p>SIRET 12345678901234</p><p>Facture du 12/03/2024</p>" +
            "<p>Sous-total 1028,80</p><p>Total TTC 1234,56 EUR</p></body></html>"
        val pdf = File(dir, "facture.pdf").apply { writeBytes(PdfGenerator.generateToBytes(invoice)) }
        val fromText = ocr.extractSuggestions(pdf.path)
        assertEquals(Triple(1234.56, "12/03/2024", "Boulangerie Dupain"), Triple(fromText.amount, day(fromText.date!!), fromText.supplier))

        // Black 36-point text on white, with one field per line, gives the OCR a clean image. The
        // expected result matches the PDF case.
        val img = BufferedImage(900, 260, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 900, 260); color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, 36)
            drawString("Garage Martin", 30, 60); drawString("Date : 05/02/2024", 30, 130); drawString("Total TTC 87,40", 30, 200)
        }
        val png = File(dir, "ticket.png").also { ImageIO.write(img, "png", it) }
        val fromImage = ocr.extractSuggestions(png.path)
        assertEquals(Triple(87.40, "05/02/2024", "Garage Martin"), Triple(fromImage.amount, day(fromImage.date!!), fromImage.supplier))
    }
}
