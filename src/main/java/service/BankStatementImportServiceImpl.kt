/*
 * Lets the user choose a bank statement file and turns it into a ParsedBankStatement. pickFile
 * shows a native AWT dialog on the Main dispatcher, while parseStatement reads the file on the IO
 * dispatcher. parseStatement picks a parser from the file extension: QIF goes through QifReader,
 * PDF goes through positioned text lines and then BankStatementPdfExtractor, and anything else is
 * read as OFX. A missing date becomes the current time, a missing amount becomes 0.0, and an empty
 * label becomes "Transaction". Only the OFX path fills in the ending balance and statement date.
 */
package service

import com.github.squirrelgrip.qif4k.QifCashTransaction
import com.github.squirrelgrip.qif4k.QifReader
import com.github.squirrelgrip.qif4k.QifReaderListDecorator
import com.webcohesion.ofx4j.domain.data.MessageSetType
import com.webcohesion.ofx4j.domain.data.ResponseEnvelope
import com.webcohesion.ofx4j.domain.data.banking.BankingResponseMessageSet
import com.webcohesion.ofx4j.domain.data.common.Transaction
import com.webcohesion.ofx4j.io.AggregateUnmarshaller
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FileInputStream
import java.io.FilenameFilter
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.PDDocument

class BankStatementImportServiceImpl : BankStatementImportService {

    /**
     * The dialog blocks until it closes. A null directory or file means the user cancelled, so the
     * function returns null.
     */
    override suspend fun pickFile(): String? = withContext(Dispatchers.Main) {
        val dialog = FileDialog(null as Frame?, "Sélectionner un relevé bancaire", FileDialog.LOAD)
        val allowed = setOf("ofx", "qfx", "qif", "pdf")
        // The filter takes the text after the last dot and compares it in lowercase, so
        // "Releve.OFX" gives "ofx" and is shown. A name with no dot gives an empty extension and
        // is hidden.
        dialog.filenameFilter = FilenameFilter { _, name ->
            name.substringAfterLast('.', "").lowercase() in allowed
        }
        dialog.isVisible = true
        val dir  = dialog.directory ?: return@withContext null
        val file = dialog.file      ?: return@withContext null
        File(dir, file).absolutePath
    }

    override suspend fun parseStatement(path: String): ParsedBankStatement = withContext(Dispatchers.IO) {
        when {
            // The extension is lowercased, so ".QIF" also matches. Files ending in .ofx, .qfx or
            // any other extension fall through to the OFX parser.
            path.lowercase().endsWith(".qif") -> parseQif(path)
            path.lowercase().endsWith(".pdf") -> parsePdf(path)
            else                              -> parseOfx(path)
        }
    }

    private fun parsePdf(path: String): ParsedBankStatement {
        // use closes the PDF document once its lines have been extracted, even if extraction
        // throws.
        val lines = PDDocument.load(File(path)).use { doc ->
            extractPositionedPdfLines(doc)
        }
        return BankStatementPdfExtractor.extract(lines)
    }

    private fun parseOfx(path: String): ParsedBankStatement {
        val reader = AggregateUnmarshaller(ResponseEnvelope::class.java)
        val envelope = FileInputStream(File(path)).use { fis ->
            reader.unmarshal(fis) as ResponseEnvelope
        }
        // The parser throws when there is no banking message set. It also throws when the first
        // statement response has no message. Only that first statement is read.
        val set = envelope.getMessageSet(MessageSetType.banking) as? BankingResponseMessageSet
            ?: throw IllegalStateException("Aucun relevé bancaire trouvé dans ce fichier OFX.")
        val answer = set.statementResponses
            ?.firstOrNull()
            ?.message
            ?: throw IllegalStateException("Aucun relevé bancaire trouvé dans ce fichier OFX.")

        // Blank parts are dropped before joining. For example, name "CB SHOP" with an empty memo
        // gives "CB SHOP", and a null name with a null memo gives "Transaction".
        val transactions = answer.transactionList?.transactions.orEmpty().map { t: Transaction ->
            ParsedBankTransaction(
                date      = t.datePosted?.time ?: System.currentTimeMillis(),
                amount    = t.amount ?: 0.0,
                label     = listOfNotNull(t.name, t.memo)
                    .filter { it.isNotBlank() }
                    .joinToString(" — ")
                    .ifBlank { "Transaction" },
                externalId = t.id
            )
        }
        return ParsedBankStatement(
            transactions = transactions,
            endingBalance = answer.ledgerBalance?.amount,
            statementDate = answer.ledgerBalance?.asOfDate?.time
        )
    }

    private fun parseQif(path: String): ParsedBankStatement {
        // Dates in the QIF file are read as day/month/year.
        val reader  = QifReader(File(path), "dd/MM/yyyy")
        val decorator = QifReaderListDecorator(reader)
        reader.load()
        val transactions = decorator.transactions.map { t ->
            ParsedBankTransaction(
                date      = t.date?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
                    ?: System.currentTimeMillis(),
                amount    = t.total?.toDouble() ?: 0.0,
                label     = ((t as? QifCashTransaction)?.payee?.takeIf { it.isNotBlank() }
                    ?: t.memo?.takeIf { it.isNotBlank() })
                    ?: "Transaction"
            )
        }
        return ParsedBankStatement(transactions = transactions, endingBalance = null, statementDate = null)
    }
}
