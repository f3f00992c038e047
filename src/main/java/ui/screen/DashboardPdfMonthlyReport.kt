/*
 * Suspends while PdfService generates the monthly report for the stored year and month.
 */
package ui.screen

import service.PdfService

class DashboardPdfMonthlyReport(
    private val pdfService: PdfService,
    private val year: Int,
    private val month: Int,
) {
    suspend operator fun invoke() {
        pdfService.generateMonthlyReport(year, month)
    }
}
