package service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pdf.PdfGenerator
import pdf.buildAnnualReportHtml
import repository.CashRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.GoodsSaleRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SettingsRepository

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
    /**
     * Runs on the IO dispatcher because every step is blocking repository or file work. Only ever
     * returns true; any failure propagates as an exception.
     */
    override suspend fun generateAnnualReport(year: Int): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsRepo.getSettings()
        val months = 1..12

        // One query per month, so each map always holds keys 1 to 12.
        val monthlyDonations = months.associateWith { m -> donationRepo.sumByMonth(year, m) }
        val monthlyCollections = months.associateWith { m -> collectionRepo.sumByMonth(year, m) }
        // Register movement sums per month for the year, keyed by "INCOME" / "EXPENSE"
        val registerMovementSums = cashRepo.sumMovementsByMonthForYear(year)
        // A month with no movements, or with no "EXPENSE" entry, reports 0.0, so the report still
        // gets all twelve months.
        val monthlyExpenses = months.associateWith { m ->
            (registerMovementSums[m]?.get("EXPENSE") ?: 0.0)
        }
        val monthlyRegisterIncome = months.associateWith { m ->
            (registerMovementSums[m]?.get("INCOME") ?: 0.0)
        }
        val html = buildAnnualReportHtml(
            year = year,
            monthlyDonations = monthlyDonations,
            monthlyCollections = monthlyCollections,
            monthlyExpenses = monthlyExpenses,
            monthlyRegisterIncome = monthlyRegisterIncome,
            totalCotisations = cotisationRepo.sumByYear(year.toString()).toDouble(),
            totalPrestations = serviceRepo.sumByYear(year).toDouble(),
            totalVentes = goodsSaleRepo.sumByYear(year).toDouble(),
            totalRevenusDivers = revenusDiversRepo.sumByYear(year).toDouble(),
            totalPromessesFulfilled = pledgeRepo.sumFulfilledByYear(year).toDouble(),
            settings = settings
        )
        val bytes = PdfGenerator.generateToBytes(html)
        PdfGenerator.saveAndOpen(bytes, "bilan-annuel-$year.pdf", settings.pdfOutputPath)

        return@withContext true
    }

}
