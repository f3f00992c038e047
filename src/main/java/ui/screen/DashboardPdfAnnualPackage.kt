/*
 * Suspends while PdfService generates the annual package for the stored year.
 */
package ui.screen

import service.PdfService

class DashboardPdfAnnualPackage(
    private val pdfService: PdfService,
    private val year: Int,
) {
    suspend operator fun invoke() {
        pdfService.generateAnnualPackage(year)
    }
}
