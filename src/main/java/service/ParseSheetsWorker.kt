package service

import java.io.File
import model.SheetInfo

/**
 * Worker dédié à la lecture de la liste des onglets d'un fichier Excel.
 *
 * Pour chaque onglet, on retient son nom et son nombre de lignes physiques.
 * Un fichier .csv est traité comme une feuille unique « Feuille 1 » dont on
 * exclut la ligne d'en-tête du décompte.
 */
internal class ParseSheetsWorker(
    private val path: String,
    private val owner: ExcelImportServiceImpl,
) {
    suspend fun run(): List<SheetInfo> {
        if (path.endsWith(".csv", ignoreCase = true)) {
            // Subtracts the header line: a 3-line file counts 2 rows. An empty file gives -1,
            // since nothing clamps it here.
            val lines = File(path).readLines().size - 1
            return listOf(SheetInfo("Feuille 1", lines))
        }
        // use closes the workbook once every sheet is read, even if reading fails.
        return owner.openWorkbook(path).use { wb ->
            (0 until wb.numberOfSheets).map { i ->
                val sheet = wb.getSheetAt(i)
                SheetInfo(
                    sheet.sheetName,
                    sheet.physicalNumberOfRows.coerceAtLeast(0),
                )
            }
        }
    }
}
