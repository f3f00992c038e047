/*
 * Tests the spreadsheet import and the Excel exports end to end against TestEnv. write turns each
 * sample table into an xlsx, xls or csv file. The import service parses it, reads its rows,
 * validates them through the suggested column mapping, and imports the rows that pass. Each table
 * has two good rows and one bad row, so every file must give statuses VALID, VALID, ERROR and an
 * import of two. The exports then run on the imported data, and the files they write are opened to
 * check rows and sheet names.
 */
package service

import java.io.File
import kotlinx.coroutines.runBlocking
import model.*
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import repository.*
import testsupport.TestEnv

/** Excel/CSV import of the ten types in the three formats, then the four Excel exports of what was imported. */
class ImportExportTest {
    /**
     * The type is inferred from where the call is used, which lets the services' constructor
     * arguments be written as g().
     */
    private inline fun <reified T : Any> g(): T = TestEnv.get()

    // Header row, two good rows, then one with a mistake the validation reports (bad date, amount or missing name).
    private val sheets = mapOf(
        ImportType.DONATIONS to listOf(listOf("Montant", "Date", "Nom", "Mode"), listOf("50", "03/01/2042", "Ali Ben", "chèque"), listOf("20.5", "04/01/2042", "Sara Lé", "espèces"), listOf("10", "31/02/2042", "Bad", "")),
        ImportType.COTISATIONS to listOf(listOf("Prénom", "Nom", "Montant", "Période"), listOf("Ali", "Ben", "30", "2042"), listOf("Sara", "Lé", "15", "2042"), listOf("Zed", "", "12", "2042")),
        ImportType.DONORS to listOf(listOf("Prénom", "Nom", "Ville"), listOf("Omar", "Nour", "Metz"), listOf("Lina", "Roy", "Nancy"), listOf("Solo", "", "")),
        ImportType.EXPENSES to listOf(listOf("Libellé", "Montant", "Date", "Fournisseur"), listOf("Électricité", "80", "05/01/2042", "EDF"), listOf("Eau", "40", "06/01/2042", ""), listOf("Gaz", "12", "2042-13-01", "")),
        ImportType.COLLECTIONS to listOf(listOf("Date", "Événement", "Pièces", "Billets", "CB"), listOf("07/01/2042", "Jumu'a", "3.2", "50", "0"), listOf("14/01/2042", "Aïd", "0", "20", "10"), listOf("pas une date", "X", "1", "0", "0")),
        ImportType.SERVICES to listOf(listOf("Client", "Montant", "Date", "Libellé"), listOf("Yasmine", "60", "08/01/2042", "Mariage"), listOf("Karim", "25", "09/01/2042", "Cours"), listOf("", "12", "08/01/2042", "x")),
        ImportType.GOODS to listOf(listOf("Article", "Quantité", "Prix unitaire", "Date"), listOf("Coran", "2", "12", "10/01/2042"), listOf("Tapis", "1", "90", "11/01/2042"), listOf("", "1", "3", "20/01/2042")),
        ImportType.LOANS to listOf(listOf("Emprunteur", "Montant", "Date"), listOf("Hamid", "500", "12/01/2042"), listOf("Nadia", "300", "13/01/2042"), listOf("Bad", "abc", "12/01/2042")),
        ImportType.PLEDGES to listOf(listOf("Prénom", "Nom", "Montant", "Échéance"), listOf("Ali", "Ben", "100", "15/03/2042"), listOf("Omar", "Nour", "70", "16/03/2042"), listOf("Zed", "Nour", "12", "32/03/2042")),
        ImportType.REVENUS_DIVERS to listOf(listOf("Montant", "Date", "Catégorie"), listOf("45", "17/01/2042", "location"), listOf("5", "18/01/2042", "autre"), listOf("12", "18/13/2042", "autre")),
    )

    /**
     * CSV files are joined with ";" between cells and "\n" between rows. Workbooks get one sheet,
     * and every cell is set as text.
     */
    private fun write(rows: List<List<String>>, ext: String): File {
        val f = File.createTempFile("import", ".$ext", File(TestEnv.home))
        if (ext == "csv") { f.writeText(rows.joinToString("\n") { it.joinToString(";") }); return f }
        val wb: Workbook = if (ext == "xlsx") XSSFWorkbook() else HSSFWorkbook()
        val sheet = wb.createSheet("Données")
        rows.forEachIndexed { i, r -> val row = sheet.createRow(i); r.forEachIndexed { j, v -> row.createCell(j).setCellValue(v) } }
        f.outputStream().use { wb.write(it) }
        return f
    }

    @Test fun importsTenTypesFromXlsxXlsCsvThenExports() = runBlocking {
        TestEnv.start()
        // Each argument is resolved from TestEnv by the parameter's type.
        val import = ExcelImportServiceImpl(g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g())
        // The account that every checked row is allocated to in full below.
        val account = g<VirtualAccountRepository>().getOrCreate(VirtualAccountType.DONATION, "GENERAL", "Dons").id
        // 10 types × 3 formats = 30 files and 30 imports.
        for ((type, rows) in sheets) for (ext in listOf("xlsx", "xls", "csv")) {
            val file = write(rows, ext)
            val sheet = import.parseSheets(file.path).single()
            // Workbook row counts include the header and CSV counts do not, so the header row is
            // subtracted only for xlsx and xls.
            assertEquals("$type $ext", 3, sheet.rowCount - if (ext == "csv") 0 else 1)
            val raw = import.readAllRows(file.path, sheet.name)
            val checked = import.validateRows(raw, import.suggestMapping(rows[0], type), type)
            assertEquals("$type $ext", listOf(ImportRowStatus.VALID, ImportRowStatus.VALID, ImportRowStatus.ERROR), checked.map { it.status })
            // As the import screen does with its default account choice (expenses and loans need one).
            checked.forEach { it.resolvedAllocations = listOf(account to 100.0) }
            // ImportResult(2) means the two good rows were imported and the bad one was left out.
            val result = import.importRows(checked, type, file.name)
            assertEquals("$type $ext ${result.failedRows}", ImportResult(2), result)
        }
        // One batch for each of the 30 imports; the temp file names all start with "import".
        assertEquals(30, g<ImportBatchRepository>().getAll().count { it.fileName.startsWith("import") })
        // The two good donations are 50 + 20.5 = 70.5, imported once per format, so 211.5 in total
        // for 2042.
        assertEquals(3 * 70.5, g<DonationRepository>().getByYear(2042).sumOf { it.amount }, 0.001)

        val export = ExcelExportServiceImpl(g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g())
        val cash = g<CashRepository>()
        // A register with one expense movement, so the cash exports have a row to check.
        val reg = cash.insertRegister(CashRegister(poleName = "Jeunesse"))
        cash.insertMovement(CashMovement(cashRegisterId = reg, date = System.currentTimeMillis(), type = MovementType.EXPENSE, label = "Ballons", amount = 15.0))
        assertTrue(export.exportCategory(ExportType.DONATIONS, ResetScope.ByYear(2042)))
        assertTrue(export.exportAll(ResetScope.ByMonth(2042, 1)))
        assertTrue(export.exportCashRegister(reg, ResetScope.All) && export.exportCashAll(ResetScope.All))
        // An unknown register id makes the export return false.
        assertTrue(!export.exportCashRegister(999_999, ResetScope.All))
        val dir = File(TestEnv.home, "Amanah Compta/Excel")
        val dons = XSSFWorkbook(File(dir, "Dons/Export_Dons_2042.xlsx")).getSheetAt(0)
        // lastRowNum is zero-based, so 6 means seven rows: the header plus 2 donations × 3
        // formats.
        assertEquals(6, dons.lastRowNum)
        val all = XSSFWorkbook(File(dir, "Général/Export_Export_General_2042_01.xlsx"))
        // The general export holds one sheet per ExportType, in declaration order.
        assertEquals(ExportType.entries.map { it.sheetName }, (0 until all.numberOfSheets).map { all.getSheetName(it) })
        assertEquals(6, all.getSheet("Prestations").lastRowNum)
        val caisse = XSSFWorkbook(File(dir, "Caisses/Export_Caisse_Jeunesse_Complet.xlsx")).getSheetAt(0)
        // The movement's label is looked for in the third column of any row.
        assertTrue((0..caisse.lastRowNum).any { caisse.getRow(it)?.getCell(2)?.stringCellValue == "Ballons" })
        assertTrue(File(dir, "Caisses/Export_Caisses_Complet.xlsx").isFile)
    }

    /**
     * Checks French CSV input: a comma as the decimal mark, two-digit years read as 2024, and two
     * donors with the same amount both kept.
     */
    @Test fun frenchCsvWithShortYearsAndRelativesGivingTheSameAmount() = runBlocking {
        TestEnv.start()
        val import = ExcelImportServiceImpl(g(), g(), g(), g(), g(), g(), g(), g(), g(), g(), g())
        val rows = listOf(listOf("Prénom", "Nom", "Montant", "Date"), listOf("Ali", "Ben", "12,50", "15/03/24"), listOf("Sara", "Ben", "12,50", "15/03/24"), listOf("Zed", "Ben", "-12,50", "15/03/24"))
        val file = write(rows, "csv")
        val checked = import.validateRows(import.readAllRows(file.path, import.parseSheets(file.path).single().name),
            import.suggestMapping(rows[0], ImportType.DONATIONS), ImportType.DONATIONS)
        // A negative amount keeps its sign and is refused.
        assertEquals(listOf(ImportRowStatus.VALID, ImportRowStatus.VALID, ImportRowStatus.ERROR), checked.map { it.status })
        // Only the two positive rows are imported.
        assertEquals(ImportResult(2), import.importRows(checked, ImportType.DONATIONS, file.name))
        val gifts = g<DonationRepository>().getByYear(2024)
        // Both rows at 12.5 are stored and kept apart by donor name, sorted so the check does not
        // depend on storage order.
        assertEquals(listOf("Ali Ben" to 12.5, "Sara Ben" to 12.5), gifts.map { it.donorName to it.amount }.sortedBy { it.first })
    }
}
