package service

import accounting.PcgMapping
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.AnnexeDeclaration
import pdf.PdfGenerator
import pdf.buildAnnexeHtml
import repository.AccountingRepository
import repository.AnnexeRepository
import repository.BenevolatRepository
import repository.EngagementHorsBilanRepository
import repository.LegsRepository
import repository.PartieLieeRepository
import repository.SettingsRepository
import repository.SubventionRepository

class PdfServiceImpl(
    private val settingsRepo: SettingsRepository,
    private val accountingRepo: AccountingRepository,
    private val benevolatRepo: BenevolatRepository,
    private val legsRepo: LegsRepository,
    private val subventionRepo: SubventionRepository,
    private val annexeRepo: AnnexeRepository,
    private val partieLieeRepo: PartieLieeRepository,
    private val engagementHorsBilanRepo: EngagementHorsBilanRepository,
) : PdfService {

    /**
     * Runs on the IO dispatcher because repository reads and file writing block. It returns true
     * once the file is saved, and any failure propagates as an exception.
     */
    override suspend fun generateAnnexe(year: Int): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsRepo.getSettings()
        // With no saved declaration for the year, an empty one is used so the annexe is still
        // produced.
        val declaration = annexeRepo.getDeclaration(year) ?: AnnexeDeclaration(year = year)
        val partiesLiees = partieLieeRepo.getByYear(year)
        val engagementsHorsBilan = engagementHorsBilanRepo.getByYear(year)

        // Fonds dédiés total: balance of the fonds dédiés account at the end of the year
        val fondsDediesTotal = run {
            // Calendar months start at 0, so 11 is December. Milliseconds are set separately
            // because set() leaves the current time's milliseconds in place, which would otherwise
            // shift the cutoff below 23:59:59.999 in the default time zone.
            val yearEnd = java.util.Calendar.getInstance().also { it.set(year, 11, 31, 23, 59, 59); it.set(java.util.Calendar.MILLISECOND, 999) }.timeInMillis
            // Fonds dédiés are credit-normal; return positive amount
            -accountingRepo.getAccountBalance(PcgMapping.FONDS_DEDIES.number, yearEnd).toDouble()
        }

        val subventionsTotal = subventionRepo.sumTranchesByYear(year).toDouble()
        val cvnTotal = benevolatRepo.getTotalValorisationForYear(year).toDouble()
        val legsThisYear = legsRepo.getAll().filter {
            // Each legs entry is kept only when its reception date falls in the requested year,
            // using the default time zone.
            val cal = java.util.Calendar.getInstance().also { c -> c.timeInMillis = it.dateReception }
            cal.get(java.util.Calendar.YEAR) == year
        }

        val html = buildAnnexeHtml(
            year = year,
            declaration = declaration,
            partiesLiees = partiesLiees,
            fondsDediesTotal = fondsDediesTotal,
            subventionsTotal = subventionsTotal,
            cvnTotal = cvnTotal,
            legs = legsThisYear,
            settings = settings,
            engagementsHorsBilan = engagementsHorsBilan,
        )

        val bytes = PdfGenerator.generateToBytes(html)
        PdfGenerator.saveAndOpen(bytes, "annexe-$year.pdf", settings.pdfOutputPath)
        true
    }

    private fun dateFile(epochMillis: Long): String {
        val cal = Calendar.getInstance().also { it.timeInMillis = epochMillis }
        // MONTH is zero-based, hence +1; for example, 5 March 2024 gives "20240305".
        return "%04d%02d%02d".format(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
    }
}
