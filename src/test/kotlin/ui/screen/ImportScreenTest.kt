/*
 * Tests the import wizard by calling its step functions directly, each with a mutableStateOf
 * holding an ImportState. It parses sheets, loads a preview, takes the suggested mapping and
 * validates while saving a template. It then imports the rows through ExcelImportService. A second
 * test imports a file and then undoes the batch from the hosted screen. File names are added to
 * the donor names and to the template name, so rows and templates from different tests stay apart.
 */
package ui.screen

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import i18n.FR
import java.io.File
import kotlinx.coroutines.runBlocking
import model.ImportRowStatus
import model.ImportType
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.performClick
import repository.DonationRepository
import repository.ImportBatchRepository
import repository.ImportTemplateRepository
import service.ExcelImportService
import testsupport.TestEnv
import unnamed.Screen

class ImportScreenTest {
    @get:Rule val rule = createComposeRule()

    /** A workbook of donations: two good rows and one with an amount that is not a number. */
    private fun donationsXlsx(name: String): String {
        val file = File(TestEnv.home, name)
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet("Dons")
            // Row 0 holds the headers. Every cell, amounts included, is written as a string, and
            // "abc" is the one amount that cannot be read as a number.
            listOf(listOf("Date", "Montant", "Donateur"), listOf("01/02/2025", "50", "Ali $name"),
                listOf("03/02/2025", "20", "Sara $name"), listOf("04/02/2025", "abc", "Omar $name"))
                .forEachIndexed { r, cells -> sheet.createRow(r).also { row -> cells.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) } } }
            file.outputStream().use { wb.write(it) }
        }
        return file.path
    }

    /** The wizard's steps as the screen runs them: sheets, preview, suggested mapping, validation with a template. */
    private suspend fun validatedState(path: String): ImportState {
        val service = TestEnv.get<ExcelImportService>()
        // Starts at step 2 with only the file path set; each later step reads the latest
        // state.value and writes back into state.
        val state = mutableStateOf(ImportState(step = 2, filePath = path))
        parseSheetsAndUpdate(state, service, state.value, FR)
        assertEquals(listOf("Dons"), state.value.sheets.map { it.name })
        state.value = state.value.copy(selectedSheet = "Dons")
        loadImportPreview(state, service, state.value)
        assertEquals(listOf("Date", "Montant", "Donateur"), state.value.headers)
        assertFalse(state.value.headersLookSuspicious)
        val mapping = service.suggestMapping(state.value.headers, ImportType.DONATIONS)
        assertEquals(mapOf("Date" to "date", "Montant" to "amount", "Donateur" to "donorName"), mapping)
        // saveTemplate makes runImport store the mapping; a name that includes the path gives each
        // file its own template.
        state.value = state.value.copy(importType = ImportType.DONATIONS, mapping = mapping, saveTemplate = true, templateName = "Dons $path")
        runImport(state, service, state.value, TestEnv.get<ImportTemplateRepository>(), FR)
        assertEquals(null, state.value.error)
        return state.value
    }

    @Test
    fun wizardValidatesImportsAndSavesItsTemplate() = runBlocking {
        TestEnv.start()
        val path = donationsXlsx("wizard.xlsx")
        val st = validatedState(path)
        // The "abc" row is marked ERROR while the other two stay VALID; validation keeps all three
        // rows.
        assertEquals(listOf(ImportRowStatus.VALID, ImportRowStatus.VALID, ImportRowStatus.ERROR), st.validatedRows.map { it.status })
        // Unmapped category and deposit take the defaults.
        assertEquals("GENERAL", st.validatedRows[0].mappedValues["category"])
        // The saved template holds exactly the mapping used; single fails if no template or
        // several templates have that name.
        assertEquals(st.mapping, TestEnv.get<ImportTemplateRepository>().getByType(ImportType.DONATIONS).single { it.name == "Dons $path" }.mappings)

        // Only VALID rows are imported, so the count is 2 and Omar's row is not stored.
        val result = TestEnv.get<ExcelImportService>().importRows(st.validatedRows, ImportType.DONATIONS, "wizard.xlsx")
        assertEquals(2, result.count)
        val names = TestEnv.get<DonationRepository>().getAll().map { it.donorName }
        assertTrue(names.containsAll(listOf("Ali wizard.xlsx", "Sara wizard.xlsx")) && "Omar wizard.xlsx" !in names)

        // A file that cannot be read leaves its message in the state.
        val broken = mutableStateOf(ImportState(filePath = File(TestEnv.home, "absent.xlsx").path))
        parseSheetsAndUpdate(broken, TestEnv.get(), broken.value, FR)
        assertTrue(broken.value.error!!.startsWith(FR.fileReadError) && !broken.value.loading)
    }

    @Test
    fun undoingABatchRemovesItsRows() {
        TestEnv.start()
        val donations = TestEnv.get<DonationRepository>()
        val batches = TestEnv.get<ImportBatchRepository>()
        val batchId = runBlocking {
            val st = validatedState(donationsXlsx("undo.xlsx"))
            TestEnv.get<ExcelImportService>().importRows(st.validatedRows, ImportType.DONATIONS, "undo.xlsx")
            // The batch is found by the file name passed to importRows.
            batches.getAll().single { it.fileName == "undo.xlsx" }.id
        }
        runBlocking { assertEquals(2, donations.getAll().count { it.importBatchId == batchId }) }
        rule.hostScreen(Screen.Import)
        rule.waitForText("undo.xlsx")
        // The row index is worked out from the batch list in repository order, leaving out
        // BANK_STATEMENT batches, on the basis that the screen lists the other batches in that
        // order.
        val row = runBlocking { batches.getAll().filter { it.importType != "BANK_STATEMENT" }.indexOfFirst { it.id == batchId } }
        rule.onAllNodes(hasText(FR.cancelImportAction))[row].performClick()
        // The dialog's confirm button comes after the rows' buttons.
        rule.onAllNodes(hasText(FR.cancelImportAction)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitFor { batches.getAll().none { it.id == batchId } }
        runBlocking { assertEquals(0, donations.getAll().count { it.importBatchId == batchId }) }
    }
}
