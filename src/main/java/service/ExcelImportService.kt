/*
 * Describes the spreadsheet import flow. It picks a file or folder, lists sheets, and reads a
 * preview or all rows as maps keyed by the header row, which defaults to 0. It then suggests a
 * column mapping for an ImportType, validates rows into ImportRow values and imports the valid
 * ones.
 */
package service

import model.ImportResult
import model.ImportRow
import model.ImportType
import model.SheetInfo

interface ExcelImportService {
    suspend fun pickFile(): String?
    suspend fun pickFolder(): String?
    suspend fun parseSheets(path: String): List<SheetInfo>
    suspend fun readPreview(path: String, sheetName: String, headerRow: Int = 0): List<Map<String, String>>
    /** Lit toutes les lignes de données d'une feuille. */
    suspend fun readAllRows(path: String, sheetName: String, headerRow: Int = 0): List<Map<String, String>>
    fun suggestMapping(headers: List<String>, type: ImportType): Map<String, String>
    suspend fun validateRows(rawRows: List<Map<String, String>>, mapping: Map<String, String>, type: ImportType): List<ImportRow>
    suspend fun importRows(
        validRows: List<ImportRow>,
        type: ImportType,
        fileName: String = ""
    ): ImportResult
}
