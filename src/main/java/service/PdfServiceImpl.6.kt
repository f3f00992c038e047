package service

import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pdf.PdfGenerator
import pdf.buildCashRegisterMonthlyHtml
import pdf.buildRessourcesEtrangeresHtml
import repository.CashRepository
import repository.DonationRepository
import repository.SettingsRepository

class PdfServiceImpl(
    private val donationRepo: DonationRepository,
    private val cashRepo: CashRepository,
    private val settingsRepo: SettingsRepository
) : PdfService {

    // ── Bilan de caisse mensuel ───────────────────────────────────────────────────

    override suspend fun generateCashRegisterMonthly(registerId: Int, year: Int, month: Int): Boolean =
        withContext(Dispatchers.IO) {
            // An unknown register yields false and no file is written.
            val register = cashRepo.getRegisterById(registerId) ?: return@withContext false
            val settings = settingsRepo.getSettings()
            val movements = cashRepo.getMovementsByMonth(registerId, year, month)

            // Solde d'ouverture = soldeInitial + tous les mouvements avant le 1er du mois
            val prevMonthBalance = computeOpeningBalance(registerId, year, month)
            val html = buildCashRegisterMonthlyHtml(register, year, month, movements, prevMonthBalance, settings)
            val bytes = PdfGenerator.generateToBytes(html)
            // Characters outside letters, digits, underscore and hyphen become "_", capped at 20
            // characters, so "Pôle A" gives "P_le_A".
            val safeName = register.poleName.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(20)
            // Month 3 is padded to "03" so filenames sort chronologically.
            val filename = "caisse-$safeName-${"%04d".format(year)}-${"%02d".format(month)}.pdf"
            PdfGenerator.saveAndOpen(bytes, filename, settings.pdfOutputPath)
            true
        }

    private suspend fun computeOpeningBalance(registerId: Int, year: Int, month: Int): Double {
        val register = cashRepo.getRegisterById(registerId) ?: return 0.0
        // Calendar months are zero-based, hence month - 1. Time fields and milliseconds are zeroed
        // so monthStart is exactly local midnight on the 1st and excludes no movement from that
        // day.
        val cal = Calendar.getInstance().apply { set(year, month - 1, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        val monthStart = cal.timeInMillis
        // Mouvements avant le 1er du mois ciblé
        val prior = cashRepo.sumMovementsBefore(registerId, monthStart)
        // The first value of the pair is added and the second subtracted, on top of the register's
        // initial balance.
        return register.initialBalance + prior.first - prior.second
    }

// ── Ressources de l'étranger ──────────────────────────────────────────────────

    override suspend fun generateRessourcesEtrangeres(year: Int): Boolean = withContext(Dispatchers.IO) {
        val settings   = settingsRepo.getSettings()
        val donations  = donationRepo.getForeignOriginByYear(year)
        // A year with no matching donations gives a total of 0, and the PDF is still produced.
        val total      = donations.sumOf { it.amount }
        val html       = buildRessourcesEtrangeresHtml(year, donations, total, settings)
        val bytes      = PdfGenerator.generateToBytes(html)
        PdfGenerator.saveAndOpen(bytes, "ressources-etranger-$year.pdf", settings.pdfOutputPath)
        true
    }
}
