/*
 * Exports the accounting entries of a locked fiscal year as a tab-separated text file with CRLF
 * line endings and a fixed 18-column header. exportFec checks the closure, bounds the calendar
 * year in local time, sorts entries by journal code then entry number, and writes one row for each
 * line fetched per entry. It then saves the file under the configured or home directory and opens
 * that folder. Private extensions format dates, amounts and free text.
 */
package service

import java.awt.Desktop
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import repository.AccountingRepository
import repository.FiscalYearRepository
import repository.SettingsRepository

class FecExportServiceImpl(
    private val accountingRepo: AccountingRepository,
    private val settingsRepo: SettingsRepository,
    private val fiscalYearRepo: FiscalYearRepository,
) : FecExportService {

    override suspend fun exportFec(year: Int): Boolean = withContext(Dispatchers.IO) {
        // With no closure, or an unlocked one, nothing is written and false is returned.
        val closure = fiscalYearRepo.getClosure(year) ?: return@withContext false
        if (!closure.locked) return@withContext false

        val settings = settingsRepo.getSettings()
        val cal = Calendar.getInstance()
        // Calendar.set leaves the current milliseconds in place, so they are zeroed explicitly to
        // make the bounds exact.
        cal.set(year, Calendar.JANUARY, 1, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
        val yearStart = cal.timeInMillis
        cal.set(year, Calendar.DECEMBER, 31, 23, 59, 59); cal.set(Calendar.MILLISECOND, 999)
        val yearEnd = cal.timeInMillis

        val entries = accountingRepo.getEntries()
            .filter { it.date in yearStart..yearEnd }
            .sortedWith(compareBy({ it.journalCode }, { it.entryNumber }))

        val header = listOf(
            "JournalCode", "JournalLib", "EcritureNum", "EcritureDate",
            "CompteNum", "CompteLib", "CompAuxNum", "CompAuxLib",
            "PieceRef", "PieceDate", "EcritureLib",
            "Debit", "Credit", "EcritureLet", "DateLet", "ValidDate",
            "Montantdevise", "Idevise",
        )
        val sb = StringBuilder()
        sb.append(header.joinToString("\t")).append("\r\n")

        // One tab-separated row per journal line
        entries.forEach { entry ->
            accountingRepo.getLines(entry.id).forEach { line ->
                val aux = listOf(line.auxNum ?: "", line.auxLabel?.fecText() ?: "")
                // Values must stay in header order. aux fills CompAuxNum and CompAuxLib. PieceDate
                // repeats the entry date, ValidDate is the closure date, and four columns stay
                // empty.
                sb.append(listOf(
                    entry.journalCode,
                    journalLabels[entry.journalCode] ?: entry.journalCode,
                    entry.entryNumber.toString(),
                    entry.date.fecDate(),
                    line.accountNumber, line.accountLabel.fecText(),
                    *aux.toTypedArray(),
                    entry.pieceRef.fecText(), entry.date.fecDate(), line.label.fecText(),
                    line.debit.fecAmount(), line.credit.fecAmount(),
                    "", "", closure.closureDate.fecDate(), "", "",
                ).joinToString("\t")).append("\r\n")
            }
        }

        val dir = if (settings.excelOutputPath.isNotBlank()) {
            File(settings.excelOutputPath, "FEC")
        } else {
            File(System.getProperty("user.home"), "Amanah Compta/FEC")
        }
        dir.mkdirs()
        val siren = settings.mosqueSiren.ifBlank { "000000000" }
        // yearEnd formats as the year followed by 1231; for 2023 this gives
        // "<siren>FEC20231231.txt".
        val file = File(dir, "${siren}FEC${yearEnd.fecDate()}.txt")
        file.writeText(sb.toString(), Charsets.UTF_8)
        try {
            // Failing to open the folder is ignored, and the export still returns true.
            Desktop.getDesktop().open(file.parentFile)
        } catch (e: Exception) {
        }

        true
    }

    private val journalLabels = mapOf(
        "BQ" to "Journal de banque",
        "CA" to "Journal de caisse",
        "AC" to "Journal des achats",
        "VE" to "Journal des ventes",
        "OD" to "Journal des opérations diverses",
    )

    private fun Long.fecDate(): String {
        val c = Calendar.getInstance().apply { timeInMillis = this@fecDate }
        return "%04d%02d%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * The French locale gives a comma decimal, so 1234.5 becomes "1234,50".
     */
    private fun Double.fecAmount(): String = "%.2f".format(Locale.FRANCE, this)

    /**
     * "\r\n" is replaced before the single characters so it becomes one space, not two.
     */
    private fun String.fecText(): String = replace('\t', ' ').replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ')
}
