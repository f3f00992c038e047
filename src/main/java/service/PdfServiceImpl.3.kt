package service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pdf.PdfGenerator
import pdf.buildMonthlyReportHtml
import repository.CashRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.GoodsSaleRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SettingsRepository

/**
 * Collects the month's figures from every repository and renders them into a single PDF report.
 */
class PdfServiceImpl(
    private val donationRepo: DonationRepository,
    private val collectionRepo: CollectionRepository,
    private val cashRepo: CashRepository,
    private val settingsRepo: SettingsRepository,
    private val cotisationRepo: CotisationRepository,
    private val serviceRepo: ServiceRepository,
    private val goodsSaleRepo: GoodsSaleRepository,
    private val revenusDiversRepo: RevenusDiversRepository,
    private val pledgeRepo: PledgeRepository
) : PdfService {

    // ── Monthly report ────────────────────────────────────────────────────────

    override suspend fun generateMonthlyReport(year: Int, month: Int): Boolean =
        withContext(Dispatchers.IO) {
            val donations = donationRepo.getByMonth(year, month)
            val collections = collectionRepo.getByMonth(year, month)
            val registers = cashRepo.getAllRegisters()
            val settings = settingsRepo.getSettings()

            // One movement query runs per register, keyed by register id. No registers give an
            // empty map, and a repeated id keeps only the last list.
            val movementsByRegister = registers.associate { reg ->
                reg.id to cashRepo.getMovementsByMonth(reg.id, year, month)
            }
            val totalCotisations   = cotisationRepo.sumByMonth(year, month).toDouble()
            val totalServices      = serviceRepo.sumByMonth(year, month).toDouble()
            val totalVentesBiens   = goodsSaleRepo.sumByMonth(year, month).toDouble()
            val totalRevenusDivers = revenusDiversRepo.sumByMonth(year, month).toDouble()
            val totalFulfilled     = pledgeRepo.sumFulfilledByMonth(year, month).toDouble()
            val html = buildMonthlyReportHtml(
                year, month,
                donations, collections,
                registers, movementsByRegister,
                totalCotisations, totalServices,
                totalVentesBiens, totalRevenusDivers,
                totalFulfilled,
                settings
            )
            val bytes = PdfGenerator.generateToBytes(html)
            // The name zero-pads both parts so files sort by period: year 987, month 3 gives
            // bilan-0987-03.pdf.
            PdfGenerator.saveAndOpen(bytes, "bilan-${"%04d".format(year)}-${"%02d".format(month)}.pdf", settings.pdfOutputPath)
            true
        }

}
