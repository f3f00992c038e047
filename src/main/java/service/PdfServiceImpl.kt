/*
 * Turns repository data into HTML documents and renders them as PDF files. The documents are
 * fiscal receipts, collection sheets, monthly and annual reports, monthly cash register
 * statements, foreign resources statements and the annual annex. The public methods read the
 * settings, gather data on the IO dispatcher and call a pdf builder function for the HTML. They
 * pass the result through PdfGenerator.generateToBytes, then hand the bytes, a filename and
 * settings.pdfOutputPath to saveAndOpen. generateAnnualPackage also posts year-end journal
 * entries, each guarded by a piece reference so that a rerun does not duplicate it. It then
 * aggregates the year's ledger into income statement, balance sheet and CROD/CER data, writes
 * several PDFs and closes the fiscal year last.
 */
package service

import accounting.CrodMapping
import accounting.PcgMapping
import java.io.IOException
import java.util.Base64
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.AnnexeDeclaration
import model.CrodOrigine
import model.JournalLine
import model.LegsType
import model.LoanDirection
import model.SignatureStampType
import model.TransactionDirection
import model.VirtualAccountType
import pdf.BilanRawInputs
import pdf.CrLigne
import pdf.CrodRawInputs
import pdf.PdfGenerator
import pdf.ProjectAccountOrigin
import pdf.buildAnnexeHtml
import pdf.buildAnnualReportHtml
import pdf.buildBilanData
import pdf.buildBilanHtml
import pdf.buildCashRegisterMonthlyHtml
import pdf.buildCerData
import pdf.buildCerHtml
import pdf.buildCollectionSheetHtml
import pdf.buildCompteDeResultatHtml
import pdf.buildCorporateFiscalReceiptHtml
import pdf.buildCrodData
import pdf.buildCrodHtml
import pdf.buildFiscalReceiptHtml
import pdf.buildMethodologieHtml
import pdf.buildMonthlyReportHtml
import pdf.buildRessourcesEtrangeresHtml
import pdf.buildVariationFondsHtml
import pdf.groupChargesByRubrique
import pdf.groupProduitsByRubrique
import pdf.splitFondsDediesByOrigin
import repository.AccountingRepository
import repository.AnnexeRepository
import repository.BankStatementLineRepository
import repository.BenevolatRepository
import repository.CashRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.EngagementHorsBilanRepository
import repository.FiscalYearRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImmobilisationRepository
import repository.LegsRepository
import repository.LoanRepository
import repository.PartieLieeRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SettingsRepository
import repository.SignatureStampRepository
import repository.SubventionRepository
import repository.VirtualAccountRepository

/**
 * Keeps no state beyond the injected repositories, so the methods share only what those
 * repositories persist. The signature helper is used by both the receipt and the collection sheet
 * methods.
 */
class PdfServiceImpl(
    private val donationRepo: DonationRepository,
    private val donorRepo: DonorRepository,
    private val collectionRepo: CollectionRepository,
    private val cashRepo: CashRepository,
    private val settingsRepo: SettingsRepository,
    private val globalExpenseRepo: GlobalExpenseRepository,
    private val cotisationRepo: CotisationRepository,
    private val serviceRepo: ServiceRepository,
    private val goodsSaleRepo: GoodsSaleRepository,
    private val loanRepo: LoanRepository,
    private val vaRepo: VirtualAccountRepository,
    private val revenusDiversRepo: RevenusDiversRepository,
    private val pledgeRepo: PledgeRepository,
    private val accountingRepo: AccountingRepository,
    private val immobilisationRepo: ImmobilisationRepository,
    private val fiscalYearRepo: FiscalYearRepository,
    private val benevolatRepo: BenevolatRepository,
    private val bankStatementLineRepo: BankStatementLineRepository,
    private val signatureStampRepo: SignatureStampRepository,
    private val legsRepo: LegsRepository,
    private val subventionRepo: SubventionRepository,
    private val annexeRepo: AnnexeRepository,
    private val partieLieeRepo: PartieLieeRepository,
    private val engagementHorsBilanRepo: EngagementHorsBilanRepository
) : PdfService {

    /**
     * Résout le visuel de signature à utiliser pour un PDF :
     * - stampId = null            => visuel par défaut du type donné
     * - stampId = -1              => pas de signature
     * - autre stampId             => visuel spécifique validé sur le type donné
     */
    private suspend fun resolveSignatureBase64(id: Int?, type: SignatureStampType): String? {
        // The -1 sentinel is checked before any repository call, so asking for no image never
        // touches the stamp store.
        if (id != null && id == -1) return null
        // An explicit id is looked up whatever its type. Only a null id falls back to the default
        // image for the requested type.
        val stamp = if (id != null) signatureStampRepo.getById(id) else signatureStampRepo.getDefault(type)
        // The type check makes a mismatched id produce nothing. For example, a TAMPON id passed in
        // the signature slot yields no signature instead of putting a stamp where a signature
        // belongs.
        if (stamp == null || stamp.type != type) return null
        // If resolveBytes gives null, the elvis returns null from the whole function before any
        // encoding happens.
        return Base64.getEncoder().encodeToString(signatureStampRepo.resolveBytes(stamp) ?: return null)
    }

    /**
     * Returns false only when the donation does not exist. Otherwise it returns true once the PDF
     * is saved and the donation is marked. Exceptions from rendering or saving propagate to the
     * caller.
     */
    override suspend fun generateFiscalReceipt(
        donationId: Int,
        signatureId: Int?,
        stampId: Int?
    ): Boolean = withContext(Dispatchers.IO) {
        val donation = donationRepo.getById(donationId) ?: return@withContext false
        // The donor is null when the donation has no donorId or when no donor matches it. Only the
        // individual template is given a possibly null donor.
        val donor = donation.donorId?.let { donorRepo.getById(it) }
        val settings = settingsRepo.getSettings()

        val signatureBase64 = resolveSignatureBase64(signatureId, SignatureStampType.SIGNATURE)
        val stampBase64 = resolveSignatureBase64(stampId, SignatureStampType.TAMPON)

        // Détection du type de donateur pour choisir le bon template
        val isCorporate = donor?.isLegalEntity == true

        // isCorporate can only be true when donor is non-null, so the !! here cannot throw.
        val html = if (isCorporate) {
            buildCorporateFiscalReceiptHtml(donationId, donation, donor!!, settings, signatureBase64, stampBase64)
        } else {
            buildFiscalReceiptHtml(donationId, donation, donor, settings, signatureBase64, stampBase64)
        }

        val bytes = PdfGenerator.generateToBytes(html)
        val filenamePrefix = if (isCorporate) "recu-mecenat" else "recu-fiscal"

        // The filename joins the prefix, the current calendar year (not the donation's year), the
        // id padded to three digits and the donor name. In the name, each character outside a-z,
        // A-Z and 0-9 becomes "_", and the result is cut to 20 characters. For example, id 7 with
        // name "A. B-C" gives "recu-fiscal-<year>-007-A__B_C.pdf". Ids above 999 just widen the
        // field.
        PdfGenerator.saveAndOpen(
            bytes,
            "$filenamePrefix-${"%04d".format(Calendar.getInstance().get(Calendar.YEAR))}-${"%03d".format(donationId)}-${donation.donorName.replace(Regex("[^a-zA-Z0-9]"), "_").take(20)}.pdf",
            settings.pdfOutputPath
        )
        // Marking comes after saveAndOpen, so a failure while rendering or saving leaves the
        // donation unmarked.
        donationRepo.markFiscalReceiptGenerated(donationId)
        true
    }

    override suspend fun generateCollectionSheet(
        collectionId: Int,
        validator1SignatureId: Int?,
        validator2SignatureId: Int?,
        stampId: Int?
    ): Boolean = withContext(Dispatchers.IO) {
        // Returns false when the collection is missing, before any settings or bank lookups.
        val collection = collectionRepo.getById(collectionId) ?: return@withContext false
        val settings = settingsRepo.getSettings()
        // Montant CB réconcilié (rapproché) pour affichage dans la fiche
        val cbReconciled = if (collection.amountCard > 0.0) {
            // Bank statement lines are matched by the source key "COLLECTION" plus this
            // collection's id. When the card amount is zero or negative, the query is skipped and
            // 0.0 is shown.
            bankStatementLineRepo.sumAmountForSource("COLLECTION", collectionId)
        } else 0.0

        // Both validator slots resolve as SIGNATURE images, each on its own. Passing the same id
        // twice therefore renders the same image twice.
        val validator1Base64 = resolveSignatureBase64(validator1SignatureId, SignatureStampType.SIGNATURE)
        val validator2Base64 = resolveSignatureBase64(validator2SignatureId, SignatureStampType.SIGNATURE)
        val stampBase64 = resolveSignatureBase64(stampId, SignatureStampType.TAMPON)

        val html = buildCollectionSheetHtml(
            collection, cbReconciled, settings,
            validator1Base64, validator2Base64, stampBase64
        )

        val bytes = PdfGenerator.generateToBytes(html)
        // The event name keeps letters, digits, "_" and "-" and is cut to 30 characters. dateFile
        // then appends the collection date as yyyyMMdd.
        PdfGenerator.saveAndOpen(
            bytes,
            "collecte-${collection.eventName.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(30)}-${dateFile(collection.date)}.pdf",
            settings.pdfOutputPath
        )
        true
    }

    // ── Monthly report ────────────────────────────────────────────────────────


    override suspend fun generateMonthlyReport(year: Int, month: Int): Boolean =
        withContext(Dispatchers.IO) {
            // year and month are passed unchanged to every repository, so all of them must agree
            // on the same month numbering.
            val donations = donationRepo.getByMonth(year, month)
            val collections = collectionRepo.getByMonth(year, month)
            val registers = cashRepo.getAllRegisters()
            val settings = settingsRepo.getSettings()

            // One movements query runs per register, and the results are keyed by register id for
            // the builder.
            val movementsByRegister = registers.associate { reg ->
                reg.id to cashRepo.getMovementsByMonth(reg.id, year, month)
            }
            // Each sum is converted to Double so that the builder receives uniform amounts
            // whatever type the repositories return.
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
            // The name is "bilan-YYYY-MM.pdf", with the month padded to two digits, for example
            // "bilan-<year>-03.pdf".
            PdfGenerator.saveAndOpen(bytes, "bilan-${"%04d".format(year)}-${"%02d".format(month)}.pdf", settings.pdfOutputPath)
            true
        }

    override suspend fun generateAnnualReport(year: Int): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsRepo.getSettings()
        val months = 1..12

        // This runs twelve donation queries and twelve collection queries, one per month 1..12.
        // Every month appears as a key even when its sum is zero.
        val monthlyDonations = months.associateWith { m -> donationRepo.sumByMonth(year, m) }
        val monthlyCollections = months.associateWith { m -> collectionRepo.sumByMonth(year, m) }
        // Register movement sums per month for the year, keyed by "INCOME" / "EXPENSE"
        val registerMovementSums = cashRepo.sumMovementsByMonthForYear(year)
        // A single query returns month to direction key to sum. A month missing from the map, or a
        // missing direction, becomes 0.0, so all twelve months are present. For example, a month
        // with no expense gives 0.0.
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
            cotisationsTotal = cotisationRepo.sumByYear(year.toString()).toDouble(),
            prestationsTotal = serviceRepo.sumByYear(year).toDouble(),
            ventesTotal = goodsSaleRepo.sumByYear(year).toDouble(),
            revenusDiversTotal = revenusDiversRepo.sumByYear(year).toDouble(),
            promessesTotal = pledgeRepo.sumFulfilledByYear(year).toDouble(),
            settings = settings
        )
        val bytes = PdfGenerator.generateToBytes(html)
        PdfGenerator.saveAndOpen(bytes, "bilan-annuel-$year.pdf", settings.pdfOutputPath)

        return@withContext true
    }

    /**
     * The order matters. The annual report is written first, then the entries are posted, then the
     * ledger lines are read back (including the entries just posted). The PDFs are generated next,
     * and the year is closed only if every PDF succeeded.
     */
    override suspend fun generateAnnualPackage(year: Int): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsRepo.getSettings()
        val cal = Calendar.getInstance()
        // Calendar.set with six fields leaves milliseconds untouched, so they are cleared
        // separately. Otherwise yearStart would carry the current clock's milliseconds.
        cal.set(year, Calendar.JANUARY, 1, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
        val yearStart = cal.timeInMillis
        // yearEnd is the last millisecond of December 31, so range queries up to yearEnd include
        // that whole day.
        cal.set(year, Calendar.DECEMBER, 31, 23, 59, 59); cal.set(Calendar.MILLISECOND, 999)
        val yearEnd = cal.timeInMillis
        // The annual report's result is ignored. If it throws, the whole package stops before any
        // entry is posted.
        generateAnnualReport(year)

        // ── Dotation aux amortissements ──────────────────────────────────
        val allImmobilisations = immobilisationRepo.getAll()
        // Assets disposed on or before year end are dropped. Those still held, or disposed after
        // yearEnd, keep contributing depreciation for the year.
        val immobilisations = allImmobilisations.filter { it.disposalDate == null || it.disposalDate!! > yearEnd }
        val depreciationThisYear = immobilisations.sumOf { it.depreciationForYear(year) }
        val amortPieceRef = "AMORT:$year"
        // The 0.01 threshold skips rounding dust, and the piece reference "AMORT:<year>" limits
        // posting to once per year. For example, 1 200 of depreciation posts debit dotations 1 200
        // and credit amortissements cumulés 1 200, dated yearEnd.
        if (depreciationThisYear > 0.01 && !accountingRepo.hasEntryWithPieceRef(amortPieceRef)) {
            accountingRepo.recordEntry(
                journalCode = "OD", date = yearEnd, pieceRef = amortPieceRef,
                label = "Dotation aux amortissements $year",
                lines = listOf(
                    JournalLine(debit = depreciationThisYear, credit = 0.0,
                        accountNumber = PcgMapping.DOTATIONS_AMORTISSEMENTS.number,
                        accountLabel = PcgMapping.DOTATIONS_AMORTISSEMENTS.label,
                        label = "Dotation amortissements $year"),
                    JournalLine(debit = 0.0, credit = depreciationThisYear,
                        accountNumber = PcgMapping.AMORTISSEMENTS_CUMULES.number,
                        accountLabel = PcgMapping.AMORTISSEMENTS_CUMULES.label,
                        label = "Dotation amortissements $year")
                )
            )
        }

        // ── Amortissement annuel des donations temporaires d'usufruit ───
        // Débit fonds reportés sur legs / crédit donations temporaires
        // d'usufruit. Idempotent via la pièce DTU_AMORT:<year>.
        val allLegs = legsRepo.getAll()
        // Only legs of type DONATION_TEMPORAIRE_USUFRUIT contribute. Other legs types add nothing
        // to this entry.
        val dtuAmortThisYear = allLegs
            .filter { it.type == LegsType.DONATION_TEMPORAIRE_USUFRUIT }
            .sumOf { it.amortissementDuAnneeYear(year) }
        val dtuAmortPieceRef = "DTU_AMORT:$year"
        if (dtuAmortThisYear > 0.01 && !accountingRepo.hasEntryWithPieceRef(dtuAmortPieceRef)) {
            accountingRepo.recordEntry(
                journalCode = "OD", date = yearEnd, pieceRef = dtuAmortPieceRef,
                label = "Amortissement donations temporaires d'usufruit $year",
                lines = listOf(
                    JournalLine(debit = dtuAmortThisYear, credit = 0.0,
                        accountNumber = PcgMapping.FONDS_REPORTES_LEGS.number,
                        accountLabel = PcgMapping.FONDS_REPORTES_LEGS.label,
                        label = "Amortissement DTU $year"),
                    JournalLine(debit = 0.0, credit = dtuAmortThisYear,
                        accountNumber = PcgMapping.DONATIONS_TEMPORAIRES_USUFRUIT.number,
                        accountLabel = PcgMapping.DONATIONS_TEMPORAIRES_USUFRUIT.label,
                        label = "Amortissement DTU $year")
                )
            )
        }

        // ── Charges constatées d'avance (CCA) ────────────────────────────
        val nextYearCal = Calendar.getInstance()
        // The reversal date is January 1 of N+1 at 00:00:01, so it falls after yearEnd and outside
        // this year's line range.
        nextYearCal.set(year + 1, Calendar.JANUARY, 1, 0, 0, 1)
        nextYearCal.set(Calendar.MILLISECOND, 0)
        val nextYearStart = nextYearCal.timeInMillis
        val globalExpensesThisYear = globalExpenseRepo.getByYear(year)
        // The CCA and its reversal are each guarded by their own piece reference. If a previous
        // run posted only one of them, a rerun posts the missing one.
        for (expense in globalExpensesThisYear) {
            // An amount of 0.01 or less skips both the CCA and its reversal for that expense.
            val cca = expense.chargeConstateeAvance()
            if (cca <= 0.01) continue
            // The charge account comes from the expense category. The year-end entry credits it to
            // push the prepaid share out of year N, and the reversal debits it back into N+1. For
            // example, a CCA of 300 gives, on December 31, debit CCA 300 and credit charge 300,
            // then the reverse on January 1.
            val charge = PcgMapping.forExpense(expense.category)
            // CCA pour la période à cheval sur N+1
            val ccaPieceRef = "GLOBAL_EXPENSE_CCA:${expense.id}:$year"
            if (!accountingRepo.hasEntryWithPieceRef(ccaPieceRef)) {
                accountingRepo.recordEntry(
                    journalCode = "OD", date = yearEnd, pieceRef = ccaPieceRef,
                    label = "Charge constatée d'avance — ${expense.label}",
                    lines = listOf(
                        JournalLine(debit = cca, credit = 0.0,
                            accountNumber = PcgMapping.CHARGES_CONSTATEES_AVANCE.number,
                            accountLabel = PcgMapping.CHARGES_CONSTATEES_AVANCE.label,
                            label = expense.label),
                        JournalLine(debit = 0.0, credit = cca,
                            accountNumber = charge.number,
                            accountLabel = charge.label,
                            label = expense.label)
                    )
                )
            }
            // Contre-passation au 1er janvier N+1
            val ccaReversalPieceRef = "GLOBAL_EXPENSE_CCA_REVERSAL:${expense.id}:$year"
            if (!accountingRepo.hasEntryWithPieceRef(ccaReversalPieceRef)) {
                accountingRepo.recordEntry(
                    journalCode = "OD", date = nextYearStart, pieceRef = ccaReversalPieceRef,
                    label = "Contre-passation charge constatée d'avance — ${expense.label}",
                    lines = listOf(
                        JournalLine(debit = cca, credit = 0.0,
                            accountNumber = charge.number,
                            accountLabel = charge.label,
                            label = expense.label),
                        JournalLine(debit = 0.0, credit = cca,
                            accountNumber = PcgMapping.CHARGES_CONSTATEES_AVANCE.number,
                            accountLabel = PcgMapping.CHARGES_CONSTATEES_AVANCE.label,
                            label = expense.label)
                    )
                )
            }
        }

        // ── Produits constatés d'avance (PCA) ────────────────────────────
        val yearOfMs: (Long) -> Int = { ms ->
            Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.YEAR)
        }
        // All miscellaneous revenues are loaded and kept only if their date falls in the year, as
        // read by Calendar in the default time zone.
        val revenusOfYear = revenusDiversRepo.getAll().filter { yearOfMs(it.date) == year }
        for (revenu in revenusOfYear) {
            val pca = revenu.produitConstateAvance()
            if (pca <= 0.01) continue
            // Every PCA is posted against the single REVENU_DIVERS account, whatever the revenue's
            // category.
            val produit = PcgMapping.REVENU_DIVERS
            // Mirror of the CCA entry. The income account is debited and the PCA liability
            // credited at yearEnd, so year N keeps only its own share.
            val pcaPieceRef = "REVENU_DIVERS_PCA:${revenu.id}:$year"
            if (!accountingRepo.hasEntryWithPieceRef(pcaPieceRef)) {
                accountingRepo.recordEntry(
                    journalCode = "OD", date = yearEnd, pieceRef = pcaPieceRef,
                    label = "Produit constaté d'avance — ${revenu.category.label}",
                    lines = listOf(
                        JournalLine(debit = pca, credit = 0.0,
                            accountNumber = produit.number,
                            accountLabel = produit.label,
                            label = revenu.category.label),
                        JournalLine(debit = 0.0, credit = pca,
                            accountNumber = PcgMapping.PRODUITS_CONSTATES_AVANCE.number,
                            accountLabel = PcgMapping.PRODUITS_CONSTATES_AVANCE.label,
                            label = revenu.category.label)
                    )
                )
            }
            // The reversal on January 1 of N+1 moves the deferred amount back into income. It has
            // its own piece reference, so it can be posted independently of the year-end entry.
            val pcaReversalPieceRef = "REVENU_DIVERS_PCA_REVERSAL:${revenu.id}:$year"
            if (!accountingRepo.hasEntryWithPieceRef(pcaReversalPieceRef)) {
                accountingRepo.recordEntry(
                    journalCode = "OD", date = nextYearStart, pieceRef = pcaReversalPieceRef,
                    label = "Contre-passation produit constaté d'avance — ${revenu.category.label}",
                    lines = listOf(
                        JournalLine(debit = pca, credit = 0.0,
                            accountNumber = PcgMapping.PRODUITS_CONSTATES_AVANCE.number,
                            accountLabel = PcgMapping.PRODUITS_CONSTATES_AVANCE.label,
                            label = revenu.category.label),
                        JournalLine(debit = 0.0, credit = pca,
                            accountNumber = produit.number,
                            accountLabel = produit.label,
                            label = revenu.category.label)
                    )
                )
            }
        }

        // ── Fonds dédiés (PCG 194) — projets financés ────────────────────
        // Solde des comptes virtuels PROJECT au 31/12 de l'exercice (soldes positifs).
        // Split par origine générosité publique / autres ressources.
        // Construit les origines par transaction CREDIT d'origine générosité publique
        // (DONATION ou LEGS).
        val projectAccountOrigins = vaRepo.getByType(VirtualAccountType.PROJECT).map { va ->
            val transactions = vaRepo.getTransactions(va.id).filter { it.date <= yearEnd }
            // Transactions after yearEnd are excluded, while all earlier ones are kept, so each
            // balance is cumulative up to the end of the year and not limited to year N.
            val credits = transactions.filter { it.direction == TransactionDirection.CREDIT }
            // Only credits whose sourceType is "DONATION" or "LEGS" count as public generosity.
            val generosite = credits
                .filter { it.sourceType == "DONATION" || it.sourceType == "LEGS" }
                .sumOf { it.amount }
            // The balance is credits minus debits. For example, credits of 1 000 (600 from
            // donations) and debits of 400 give balance 600, generositeCredits 600 and
            // totalCredits 1 000. Accounts at zero or below are dropped just after.
            ProjectAccountOrigin(
                balance = credits.sumOf { it.amount } -
                    transactions.filter { it.direction == TransactionDirection.DEBIT }.sumOf { it.amount },
                generositeCredits = generosite,
                totalCredits = credits.sumOf { it.amount }
            )
        }.filter { it.balance > 0.0 }
        // This total of positive project balances is the target closing amount for account 194. It
        // is reused for the balance sheet, the CER and the fund variation statement.
        val fondsDedies = projectAccountOrigins.sumOf { it.balance }
        // The pair returned gives the public generosity share first and the other resources share
        // second.
        val split = splitFondsDediesByOrigin(projectAccountOrigins)
        val fondsDediesGenerositePublique = split.first.toDouble()
        val fondsDediesAutresRessources = split.second.toDouble()
        // Solde du compte 194 avant ajustement pour calculer le delta à comptabiliser
        val fondsDediesPieceRef = "FONDS_DEDIES:$year"
        // Ledger balances here read as debit minus credit, so 194 is negated to show its credit
        // balance as a positive amount. It is read at the end of N-1, so the delta runs from the
        // opening balance to the project total. For example, a credit balance
        // of 1 200 with projects holding 1 500 gives a delta of +300, posted as an increase;
        // projects holding 900 give −300, posted as a reprise.
        val previousBalance194 = -accountingRepo.getAccountBalance(PcgMapping.FONDS_DEDIES.number, yearStart - 1).toDouble()
        val fondsDediesDelta = fondsDedies - previousBalance194
        // The adjustment is posted at most once per year. Once "FONDS_DEDIES:<year>" exists, a
        // later run with changed project balances posts nothing more, although it still recomputes
        // the delta for the documents.
        if (!accountingRepo.hasEntryWithPieceRef(fondsDediesPieceRef) && kotlin.math.abs(fondsDediesDelta) > 0.01) {
            // In the reprise branch the delta is negative, so it is negated to keep both debit and
            // credit amounts positive.
            val lines = if (fondsDediesDelta > 0) {
                // Augmentation → engagement / passif fonds dédiés
                listOf(
                    JournalLine(debit = fondsDediesDelta, credit = 0.0,
                        accountNumber = PcgMapping.ENGAGEMENTS_RESSOURCES_AFFECTEES.number,
                        accountLabel = PcgMapping.ENGAGEMENTS_RESSOURCES_AFFECTEES.label,
                        label = "Fonds dédiés $year"),
                    JournalLine(debit = 0.0, credit = fondsDediesDelta,
                        accountNumber = PcgMapping.FONDS_DEDIES.number,
                        accountLabel = PcgMapping.FONDS_DEDIES.label,
                        label = "Fonds dédiés $year")
                )
            } else {
                // Diminution → reprise passif fonds dédiés / produit
                listOf(
                    JournalLine(debit = -fondsDediesDelta, credit = 0.0,
                        accountNumber = PcgMapping.FONDS_DEDIES.number,
                        accountLabel = PcgMapping.FONDS_DEDIES.label,
                        label = "Reprise fonds dédiés $year"),
                    JournalLine(debit = 0.0, credit = -fondsDediesDelta,
                        accountNumber = PcgMapping.REPRISE_FONDS_DEDIES.number,
                        accountLabel = PcgMapping.REPRISE_FONDS_DEDIES.label,
                        label = "Reprise fonds dédiés $year")
                )
            }
            // Dated yearEnd so that it falls inside the line range read just below.
            accountingRepo.recordEntry(
                journalCode = "OD", date = yearEnd, pieceRef = fondsDediesPieceRef,
                label = "Ajustement fonds dédiés $year", lines = lines
            )
        }

        // ── CR / Bilan — un seul chargement de toutes les lignes de l'année ──
        // Agrégation en mémoire par numéro de compte.
        data class Agg(val label: String, val debit: Double, val credit: Double)
        // The range covers yearStart to yearEnd, so the entries posted above are included and the
        // January 1 reversals are not.
        val linesInYear = accountingRepo.getLinesInRange(yearStart, yearEnd)
        // Each account keeps the label of its first line, with the debit and credit totals of the
        // year.
        val byNumber: Map<String, Agg> = linesInYear.groupBy { it.accountNumber }
            .mapValues { (_, ll) -> Agg(ll.first().accountLabel, ll.sumOf { it.debit }, ll.sumOf { it.credit }) }
        // Le C.R. utilise deux maps de CrLigne (label + montant) : on construit
        // les maps par compte d'abord, puis on regroupe par rubrique.
        val recettesParGroupe = mutableMapOf<String, Double>()
        val depensesParGroupe = mutableMapOf<String, Double>()
        val recettesParCompte = mutableMapOf<String, CrLigne>()
        val depensesParCompte = mutableMapOf<String, CrLigne>()
        // The account class is read from the first digit. Class 7 counts as income (credit minus
        // debit) and class 6 as expense (debit minus credit). Other classes and non-digit numbers
        // are ignored, and so are net amounts of 0.01 or less. The group maps are keyed by label,
        // so two accounts with the same label, at 100 and 50, add up to 150 there while staying
        // separate per account.
        byNumber.forEach { (number, agg) ->
            when (number.take(1).toIntOrNull()) {
                7 -> {
                    val amt = agg.credit - agg.debit
                    if (amt > 0.01) {
                        recettesParGroupe[agg.label] = (recettesParGroupe[agg.label] ?: 0.0) + amt
                        recettesParCompte[number] = CrLigne(agg.label, amt)
                    }
                }
                6 -> {
                    val amt = agg.debit - agg.credit
                    if (amt > 0.01) {
                        depensesParGroupe[agg.label] = (depensesParGroupe[agg.label] ?: 0.0) + amt
                        depensesParCompte[number] = CrLigne(agg.label, amt)
                    }
                }
            }
        }
        val produitsParRubrique = groupProduitsByRubrique(recettesParCompte)
        val chargesParRubrique = groupChargesByRubrique(depensesParCompte)
        // Comptes hors résultat (loan IN/OUT) affichés à part dans le CR.
        val empruntsRecusAnnee = byNumber[PcgMapping.LOAN_IN.number]?.credit ?: 0.0
        val pretsAccordesAnnee = byNumber[PcgMapping.LOAN_OUT.number]?.debit ?: 0.0
        val horsResultatProduits: Map<String, Double> =
            if (empruntsRecusAnnee > 0.01) mapOf(PcgMapping.LOAN_IN.label to empruntsRecusAnnee)
            else emptyMap()
        val horsResultatCharges: Map<String, Double> =
            if (pretsAccordesAnnee > 0.01) mapOf(PcgMapping.LOAN_OUT.label to pretsAccordesAnnee)
            else emptyMap()
        // Excédent = total des recettes - total des dépenses, à partir des
        // sommes déjà regroupées plus haut.
        val excedent = recettesParGroupe.values.sum() - depensesParGroupe.values.sum()

        // ── Valorisation du bénévolat (CER / CR) ─────────────────────────
        val benevolatValorisation = benevolatRepo.getTotalValorisationForYear(year).toDouble()

        // ── RANO (Report À Nouveau) — depuis la clôture N-1 si existante ──
        val closure = fiscalYearRepo.getClosure(year - 1)
        // Defaults to 0.0 when N-1 was never closed. The closing call adds this year's excédent to
        // it, for example 5 000 + 1 200 gives 6 200.
        val reportANouveau = closure?.reportANouveau ?: 0.0

        // ── Bilan ────────────────────────────────────────────────────────
        // Bilan N et N-1 construits via le même helper.
        val calN1 = Calendar.getInstance().apply {
            set(year - 1, Calendar.DECEMBER, 31, 23, 59, 59); set(Calendar.MILLISECOND, 999)
        }
        // The last millisecond of N-1, the same instant as yearStart - 1.
        val yearEndN1 = calN1.timeInMillis

        // Trésorerie au cutoff : somme des soldes des comptes de classe 5.
        suspend fun tresorerieAsOf(cutoff: Long): Double {
            // Sums the balances of every class 5 account at the cutoff, with one balance query per
            // account.
            var treso = 0.0
            for (a in accountingRepo.getAllAccounts().filter { it.classe == 5 }) {
                treso += accountingRepo.getAccountBalance(a.number, cutoff).toDouble()
            }
            return treso
        }
        // Helper local : agrège les inputs bilan N ou N-1 à partir du cutoff.
        suspend fun rawInputsFor(y: Int, cutoff: Long): BilanRawInputs {
            // Immobilisations actives au cutoff.
            val immosAsOf = allImmobilisations.filter {
                // An asset counts if it was acquired at or before the cutoff and not yet disposed
                // of at the cutoff.
                it.acquisitionDate <= cutoff && (it.disposalDate == null || it.disposalDate!! > cutoff)
            }
            // The closure of the year before y gives the opening report for y. It is absent when
            // that year was never closed.
            val closurePrev = fiscalYearRepo.getClosure(y - 1)
            val gross = immosAsOf.sumOf { it.amount }
            // Accumulated depreciation runs through year y, in line with the cutoff at the end of
            // y.
            val accum = immosAsOf.sumOf { it.accumulatedDepreciationThroughYear(y) }
            val outgoing = loanRepo.getOutstandingAsOf(LoanDirection.OUTGOING, cutoff).toDouble()
            val incoming = loanRepo.getOutstandingAsOf(LoanDirection.INCOMING, cutoff).toDouble()
            val tresorerie = tresorerieAsOf(cutoff)
            val reportPrev = closurePrev?.reportANouveau ?: 0.0
            // Écart au report sur l'exercice : l'excédent pour l'année courante ;
            // sinon différence report(y) - report(y-1) issue des clôtures,
            // 0 si l'exercice y n'est pas clos.
            val ecartReport = when (y) {
                // For year N, the excédent comes from the ledger. For N-1, it is the difference
                // between two closures, for example closures of 4 000 and 5 000 give 1 000.
                year -> excedent
                else -> {
                    val closureY = fiscalYearRepo.getClosure(y)
                    if (closureY != null) closureY.reportANouveau - (closurePrev?.reportANouveau ?: 0.0) else 0.0
                }
            }
            // For year N the project balances are used. For N-1 the ledger balance of 194 is
            // negated to read as a positive liability.
            val fond = if (y == year) fondsDedies
                else -accountingRepo.getAccountBalance(PcgMapping.FONDS_DEDIES.number, cutoff).toDouble()
            // Sources dérivées directement du grand-livre.
            val dtu = accountingRepo.getAccountBalance(
                PcgMapping.DONATIONS_TEMPORAIRES_USUFRUIT.number, cutoff
            ).toDouble()
            // Biens légués à céder (solde débiteur, actif)
            val biens = accountingRepo.getAccountBalance(
                PcgMapping.BIENS_LEGS_A_CEDER.number, cutoff
            ).toDouble()
            // Fonds reportés sur legs = passif net (solde créditeur)
            val frl = -accountingRepo.getAccountBalance(
                PcgMapping.FONDS_REPORTES_LEGS.number, cutoff
            ).toDouble()
            // Legs fonds propres = passif net (solde créditeur)
            val legsFp = -accountingRepo.getAccountBalance(
                PcgMapping.LEGS_FONDS_PROPRES.number, cutoff
            ).toDouble()
            // Dettes fournisseurs nettes, factures non parvenues incluses
            val fournisseursNet = -accountingRepo.getAccountBalance(
                PcgMapping.FOURNISSEURS.number, cutoff
            ).toDouble() - accountingRepo.getAccountBalance(
                PcgMapping.FOURNISSEURS_FNP.number, cutoff
            ).toDouble()
            // Subventions à recevoir (solde du compte tel quel).
            val subv = accountingRepo.getAccountBalance(
                PcgMapping.SUBVENTIONS_A_RECEVOIR.number, cutoff
            ).toDouble()
            // Charges constatées d'avance (solde débiteur, actif).
            val charges = accountingRepo.getAccountBalance(
                PcgMapping.CHARGES_CONSTATEES_AVANCE.number, cutoff
            ).toDouble()
            // Produits constatés d'avance (solde créditeur, passif).
            val produits = -accountingRepo.getAccountBalance(
                PcgMapping.PRODUITS_CONSTATES_AVANCE.number, cutoff
            ).toDouble()
            // The arguments are positional, so their order must match the BilanRawInputs
            // constructor exactly.
            return BilanRawInputs(y, gross, accum, outgoing, incoming, tresorerie,
                reportPrev, ecartReport, fond, dtu, biens, frl, legsFp, fournisseursNet,
                subv, charges, produits)
        }
        // N and N-1 use their own cutoffs and closures, so the comparative columns come from one
        // code path.
        val currentInputs = rawInputsFor(year, yearEnd)
        val previousInputs = rawInputsFor(year - 1, yearEndN1)

        val bilanData = buildBilanData(currentInputs, previousInputs)

        // ── CROD / CER ───────────────────────────────────────────────────
        // Origine des dons via CrodMapping.
        val donationsThisYear = donationRepo.getByYear(year)
        // Donations are grouped by CROD origin and summed. Origins with no donation are absent and
        // are read as 0.0 below.
        val donsParOrigine = donationsThisYear.groupBy { CrodMapping.forDonation(it.category) }
            .mapValues { it.value.sumOf { d -> d.amount } }

        val collectionsTotalYear = collectionRepo.sumByYear(year).toDouble()
        val subventionsThisYear = subventionRepo.sumTranchesByYear(year).toDouble()
        val cotisationsTotalYear = cotisationRepo.sumByYear(year.toString()).toDouble()
        val prestationsTotalYear = serviceRepo.sumByYear(year).toDouble()
        val ventesTotalYear = goodsSaleRepo.sumByYear(year).toDouble()
        val revenusDiversTotalYear = revenusDiversRepo.sumByYear(year).toDouble()
        val legsTotalYear = legsRepo.sumReceivedByYear(year).toDouble()

        val expensesThisYear = globalExpenseRepo.getByYear(year)
        // A destinationOverride takes precedence over the destination derived from the expense
        // category.
        val chargesParDestination = expensesThisYear
            .groupBy { it.destinationOverride ?: CrodMapping.forExpense(it.category) }
            .mapValues { (_, list) -> list.sumOf { it.amount } }

        // Collections are counted as manual gifts. Cotisations, services, sales and miscellaneous
        // revenues go to other products. Only a positive fonds dédiés delta counts as engagements
        // to carry out.
        val crodRaw = CrodRawInputs(
            year = year,
            donsManuels = (donsParOrigine[CrodOrigine.DONS_MANUELS] ?: 0.0) + collectionsTotalYear,
            legsDonationsAssuranceVie = legsTotalYear,
            mecenat = donsParOrigine[CrodOrigine.MECENAT] ?: 0.0,
            subventionsConcoursPublics = subventionsThisYear,
            autresProduits = (donsParOrigine[CrodOrigine.AUTRES_PRODUITS] ?: 0.0) +
                cotisationsTotalYear + prestationsTotalYear + ventesTotalYear + revenusDiversTotalYear,
            chargesParDestination = chargesParDestination,
            dotationsAmortissements = depreciationThisYear,
            engagementsARealiser = fondsDediesDelta.coerceAtLeast(0.0)
        )
        val crodData = buildCrodData(crodRaw)
        // The CER is built from the CROD plus the bénévolat valuation and the closing fonds dédiés
        // total.
        val cerData = buildCerData(crodData, benevolatValorisation, fondsDedies)

        // ── Génération PDF — CR, Bilan, Méthodologie, Variation fonds ────
        // On ne s'arrête pas à la première erreur : les échecs sont agrégés
        // pour remonter un seul message exploitable.
        val pdfFailures = mutableListOf<String>()
        val pdfSuccess = mutableListOf<String>()
        // Each file is attempted on its own. A failure is caught and recorded by filename, so the
        // later documents are still produced.
        fun tryGenerate(filename: String, html: String) {
            try {
                val bytes = PdfGenerator.generateToBytes(html)
                PdfGenerator.saveAndOpen(bytes, filename, settings.pdfOutputPath)
                pdfSuccess.add(filename)
            } catch (_: Exception) {
                pdfFailures.add(filename)
            }
        }
        tryGenerate(
            "compte-de-resultat-$year.pdf",
            buildCompteDeResultatHtml(
                year, produitsParRubrique, chargesParRubrique,
                horsResultatProduits, horsResultatCharges,
                benevolatValorisation = benevolatValorisation,
                settings = settings
            )
        )
        tryGenerate("bilan-actif-passif-$year.pdf", buildBilanHtml(bilanData, settings))
        tryGenerate(
            "methodologie-repartition-$year.pdf",
            buildMethodologieHtml(year, recettesParGroupe, depensesParGroupe, settings)
        )
        // The closing equity is the opening equity plus the excédent. The sign of the delta picks
        // dotation or reprise, for example a delta of -300 gives dotation 0 and reprise 300.
        tryGenerate(
            "variation-fonds-$year.pdf",
            buildVariationFondsHtml(
                year = year,
                fondsPropresOuverture = currentInputs.reportANouveau,
                dotationExcedent = currentInputs.excedentExercice,
                fondsPropresCloture = currentInputs.reportANouveau + currentInputs.excedentExercice,
                fondsDediesOuverture = previousBalance194,
                dotationFondsDedies = fondsDediesDelta.coerceAtLeast(0.0),
                repriseFondsDedies = (-fondsDediesDelta).coerceAtLeast(0.0),
                fondsDediesCloture = fondsDedies,
                fondsReportesLegsOuverture = previousInputs.fondsReportesLegs,
                fondsReportesLegsCloture = currentInputs.fondsReportesLegs,
                settings = settings,
                fondsDediesGenerositePublique = fondsDediesGenerositePublique,
                fondsDediesAutresRessources = fondsDediesAutresRessources
            )
        )
        // ── Producteurs PDF — CROD, CER ───────────────────────────────
        tryGenerate("crod-$year.pdf", buildCrodHtml(crodData, settings))
        tryGenerate("cer-$year.pdf", buildCerHtml(cerData, settings))
        // Any failure raises an IOException that lists the failed and the produced files. The year
        // is then not closed, while the journal entries posted above stay in the ledger.
        if (pdfFailures.isNotEmpty()) {
            throw IOException(
                "Échec de génération : ${pdfFailures.joinToString(", ")}" +
                if (pdfSuccess.isNotEmpty()) " (déjà produits avec succès : ${pdfSuccess.joinToString(", ")})" else ""
            )
        }

        // ── Mise à jour RANO ─────────────────────────────────────────────
        fiscalYearRepo.closeYear(year, yearEnd, reportANouveau + excedent)

        // Reached only after every PDF succeeded and the year was closed.
        true
    }

    // ── Bilan de caisse mensuel ───────────────────────────────────────────────────

    override suspend fun generateCashRegisterMonthly(registerId: Int, year: Int, month: Int): Boolean =
        withContext(Dispatchers.IO) {
            // Returns false when the register is missing, before any movements are read.
            val register = cashRepo.getRegisterById(registerId) ?: return@withContext false
            val settings = settingsRepo.getSettings()
            val movements = cashRepo.getMovementsByMonth(registerId, year, month)

            // Solde d'ouverture = soldeInitial + tous les mouvements avant le 1er du mois
            val prevMonthBalance = computeOpeningBalance(registerId, year, month)
            val html = buildCashRegisterMonthlyHtml(register, year, month, movements, prevMonthBalance, settings)
            val bytes = PdfGenerator.generateToBytes(html)
            // Keeps letters, digits, "_" and "-" from the pole name, up to 20 characters, for the
            // filename.
            val safeName = register.poleName.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(20)
            val filename = "caisse-$safeName-${"%04d".format(year)}-${"%02d".format(month)}.pdf"
            PdfGenerator.saveAndOpen(bytes, filename, settings.pdfOutputPath)
            true
        }

    /**
     * Reloads the register and returns 0.0 if it is missing. The month is 1-based and becomes
     * Calendar's 0-based month through month - 1, so month 3 maps to the first day of the third
     * month at midnight.
     */
    private suspend fun computeOpeningBalance(registerId: Int, year: Int, month: Int): Double {
        val register = cashRepo.getRegisterById(registerId) ?: return 0.0
        val cal = Calendar.getInstance().apply { set(year, month - 1, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        val monthStart = cal.timeInMillis
        // Mouvements avant le 1er du mois ciblé
        val prior = cashRepo.sumMovementsBefore(registerId, monthStart)
        // The first component is added and the second subtracted. For example, an initial balance
        // of 200 with prior sums (1 500, 900) gives an opening balance of 800.
        return register.initialBalance + prior.first - prior.second
    }

// ── Ressources de l'étranger ──────────────────────────────────────────────────

    override suspend fun generateRessourcesEtrangeres(year: Int): Boolean = withContext(Dispatchers.IO) {
        val settings   = settingsRepo.getSettings()
        // Only foreign-origin donations of the year are listed, and the total is their plain sum.
        val donations  = donationRepo.getForeignOriginByYear(year)
        val total      = donations.sumOf { it.amount }
        val html       = buildRessourcesEtrangeresHtml(year, donations, total, settings)
        val bytes      = PdfGenerator.generateToBytes(html)
        PdfGenerator.saveAndOpen(bytes, "ressources-etranger-$year.pdf", settings.pdfOutputPath)
        true
    }

    override suspend fun generateAnnexe(year: Int): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsRepo.getSettings()
        // With no saved declaration, a default one carrying only the year is rendered.
        val declaration = annexeRepo.getDeclaration(year) ?: AnnexeDeclaration(year = year)
        val partiesLiees = partieLieeRepo.getByYear(year)
        val engagementsHorsBilan = engagementHorsBilanRepo.getByYear(year)

        // Fonds dédiés total: balance of the fonds dédiés account at the end of the year
        val fondsDediesTotal = run {
            // Month index 11 is December, so this is the same last-millisecond cutoff that the
            // annual package uses.
            val yearEnd = java.util.Calendar.getInstance().also { it.set(year, 11, 31, 23, 59, 59); it.set(java.util.Calendar.MILLISECOND, 999) }.timeInMillis
            // Fonds dédiés are credit-normal; return positive amount
            -accountingRepo.getAccountBalance(PcgMapping.FONDS_DEDIES.number, yearEnd).toDouble()
        }

        val subventionsTotal = subventionRepo.sumTranchesByYear(year).toDouble()
        val cvnTotal = benevolatRepo.getTotalValorisationForYear(year).toDouble()
        // Legs are kept when their reception date falls in the year, as read by Calendar in the
        // default time zone.
        val legsThisYear = legsRepo.getAll().filter {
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

    /**
     * Calendar months are 0-based, hence the + 1. A date on the fifth day of month index 2 gives
     * "<year>0305".
     */
    private fun dateFile(epochMillis: Long): String {
        val cal = Calendar.getInstance().also { it.timeInMillis = epochMillis }
        return "%04d%02d%02d".format(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
    }
}
