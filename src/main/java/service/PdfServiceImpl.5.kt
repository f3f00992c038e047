package service

import accounting.CrodMapping
import accounting.PcgMapping
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.CrodOrigine
import model.JournalLine
import model.LegsType
import model.LoanDirection
import model.TransactionDirection
import model.VirtualAccountType
import pdf.BilanRawInputs
import pdf.CrLigne
import pdf.CrodRawInputs
import pdf.PdfGenerator
import pdf.ProjectAccountOrigin
import pdf.buildBilanData
import pdf.buildBilanHtml
import pdf.buildCerData
import pdf.buildCerHtml
import pdf.buildCompteDeResultatHtml
import pdf.buildCrodData
import pdf.buildCrodHtml
import pdf.buildMethodologieHtml
import pdf.buildVariationFondsHtml
import pdf.groupChargesByRubrique
import pdf.groupProduitsByRubrique
import pdf.splitFondsDediesByOrigin
import repository.AccountingRepository
import repository.BenevolatRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.FiscalYearRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImmobilisationRepository
import repository.LegsRepository
import repository.LoanRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SettingsRepository
import repository.SubventionRepository
import repository.VirtualAccountRepository

class PdfServiceImpl(
    private val donationRepo: DonationRepository,
    private val collectionRepo: CollectionRepository,
    // Lecture directe des AppSettings (chemin de sortie PDF, en-têtes).
    private val settingsRepo: SettingsRepository,
    private val globalExpenseRepo: GlobalExpenseRepository,
    private val cotisationRepo: CotisationRepository,
    private val serviceRepo: ServiceRepository,
    private val goodsSaleRepo: GoodsSaleRepository,
    private val loanRepo: LoanRepository,
    private val vaRepo: VirtualAccountRepository,
    private val revenusDiversRepo: RevenusDiversRepository,
    private val accountingRepo: AccountingRepository,
    private val immobilisationRepo: ImmobilisationRepository,
    private val fiscalYearRepo: FiscalYearRepository,
    private val benevolatRepo: BenevolatRepository,
    private val legsRepo: LegsRepository,
    private val subventionRepo: SubventionRepository
) : PdfService {

    /**
     * Runs on the IO dispatcher and posts each year-end entry only if its piece reference is
     * absent. It then builds every report and closes the year. It returns true or throws; it never
     * returns false.
     */
    override suspend fun generateAnnualPackage(year: Int): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsRepo.getSettings()
        val cal = Calendar.getInstance()
        // The year bounds are inclusive, from 1 January 00:00:00.000 to 31 December 23:59:59.999,
        // in the default time zone.
        cal.set(year, Calendar.JANUARY, 1, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
        val yearStart = cal.timeInMillis
        cal.set(year, Calendar.DECEMBER, 31, 23, 59, 59); cal.set(Calendar.MILLISECOND, 999)
        val yearEnd = cal.timeInMillis
        generateAnnualReport(year)

        // ── Dotation aux amortissements ──────────────────────────────────
        val allImmobilisations = immobilisationRepo.getAll()
        // Only immobilisations still held after the last millisecond of the year depreciate. An
        // asset disposed of during the year is excluded entirely.
        val immobilisations = allImmobilisations.filter { it.disposalDate == null || it.disposalDate!! > yearEnd }
        val depreciationThisYear = immobilisations.sumOf { it.depreciationForYear(year) }
        val amortPieceRef = "AMORT:$year"
        // The 0.01 threshold drops rounding residue. The piece reference makes a rerun post
        // nothing, so the amount is fixed by the first run for that year.
        if (depreciationThisYear > 0.01 && !accountingRepo.hasEntryWithPieceRef(amortPieceRef)) {
            accountingRepo.recordEntry(
                journal = "OD", dateMs = yearEnd, pieceRef = amortPieceRef,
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
        // Only temporary usufruct donations are amortised here.
        val dtuAmortThisYear = allLegs
            .filter { it.type == LegsType.DONATION_TEMPORAIRE_USUFRUIT }
            .sumOf { it.amortissementDuAnneeYear(year) }
        val dtuAmortPieceRef = "DTU_AMORT:$year"
        if (dtuAmortThisYear > 0.01 && !accountingRepo.hasEntryWithPieceRef(dtuAmortPieceRef)) {
            accountingRepo.recordEntry(
                journal = "OD", dateMs = yearEnd, pieceRef = dtuAmortPieceRef,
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
        // Reversals are dated one second after midnight on 1 January N+1. This places them after
        // yearEnd, so they fall in the N+1 range and never in this year's figures.
        nextYearCal.set(year + 1, Calendar.JANUARY, 1, 0, 0, 1)
        nextYearCal.set(Calendar.MILLISECOND, 0)
        val nextYearStart = nextYearCal.timeInMillis
        val globalExpensesThisYear = globalExpenseRepo.getByYear(year)
        for (expense in globalExpensesThisYear) {
            val cca = expense.chargeConstateeAvance()
            // Expenses with 0.01 or less of prepaid charge need no entry.
            if (cca <= 0.01) continue
            val charge = PcgMapping.forExpense(expense.category)
            // CCA pour la période à cheval sur N+1
            val ccaPieceRef = "GLOBAL_EXPENSE_CCA:${expense.id}:$year"
            // A CCA moves the part belonging to N+1 out of the charge by debiting the asset
            // account and crediting the charge account.
            if (!accountingRepo.hasEntryWithPieceRef(ccaPieceRef)) {
                accountingRepo.recordEntry(
                    journal = "OD", dateMs = yearEnd, pieceRef = ccaPieceRef,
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
            // The reversal mirrors the CCA entry, so the charge lands in N+1.
            if (!accountingRepo.hasEntryWithPieceRef(ccaReversalPieceRef)) {
                accountingRepo.recordEntry(
                    journal = "OD", dateMs = nextYearStart, pieceRef = ccaReversalPieceRef,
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
        // Income is assigned to a year by the calendar year of its date in the default time zone.
        val revenusOfYear = revenusDiversRepo.getAll().filter { yearOfMs(it.date) == year }
        for (revenu in revenusOfYear) {
            val pca = revenu.produitConstateAvance()
            if (pca <= 0.01) continue
            val produit = PcgMapping.REVENU_DIVERS
            val pcaPieceRef = "REVENU_DIVERS_PCA:${revenu.id}:$year"
            // A PCA moves the part belonging to N+1 out of the income account by debiting it and
            // crediting the liability account.
            if (!accountingRepo.hasEntryWithPieceRef(pcaPieceRef)) {
                accountingRepo.recordEntry(
                    journal = "OD", dateMs = yearEnd, pieceRef = pcaPieceRef,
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
            val pcaReversalPieceRef = "REVENU_DIVERS_PCA_REVERSAL:${revenu.id}:$year"
            if (!accountingRepo.hasEntryWithPieceRef(pcaReversalPieceRef)) {
                accountingRepo.recordEntry(
                    journal = "OD", dateMs = nextYearStart, pieceRef = pcaReversalPieceRef,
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
        // Solde restant des comptes virtuels PROJECT (soldes positifs).
        // Split par origine générosité publique / autres ressources.
        val projectAccounts = vaRepo.getByType(VirtualAccountType.PROJECT).filter { it.balance > 0.0 }
        val fondsDedies = projectAccounts.sumOf { it.balance }
        // Construit les origines par transaction CREDIT d'origine générosité publique
        // (DONATION ou LEGS).
        val projectAccountOrigins = vaRepo.getByType(VirtualAccountType.PROJECT).filter { it.balance > 0.0 }.map { va ->
            val transactions = vaRepo.getTransactions(va.id)
            val credits = transactions.filter { it.direction == TransactionDirection.CREDIT }
            val generosite = credits
                .filter { it.sourceType == "DONATION" || it.sourceType == "LEGS" }
                .sumOf { it.amount }
            ProjectAccountOrigin(
                balance = va.balance,
                sourceDonLegs = generosite,
                sourceTotal = credits.sumOf { it.amount }
            )
        }
        // The first value of the pair is the public-generosity share and the second is other
        // resources.
        val split = splitFondsDediesByOrigin(projectAccountOrigins)
        val fondsDediesGenerositePublique = split.first.toDouble()
        val fondsDediesAutresRessources = split.second.toDouble()
        // Solde du compte 194 avant ajustement pour calculer le delta à comptabiliser
        val fondsDediesPieceRef = "FONDS_DEDIES:$year"
        // Ledger balances here read as debit minus credit, so 194 is negated to show its credit
        // balance as a positive amount. It is read before the adjustment below is posted, so the
        // delta runs from the opening balance to the project total. For example, a credit balance
        // of 1 200 with projects holding 1 500 gives a delta of +300, posted as an increase;
        // projects holding 900 give −300, posted as a reprise.
        val previousBalance194 = -accountingRepo.getAccountBalance(PcgMapping.FONDS_DEDIES.number).toDouble()
        val fondsDediesDelta = fondsDedies - previousBalance194
        if (!accountingRepo.hasEntryWithPieceRef(fondsDediesPieceRef) && kotlin.math.abs(fondsDediesDelta) > 0.01) {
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
            accountingRepo.recordEntry(
                journal = "OD", dateMs = yearEnd, pieceRef = fondsDediesPieceRef,
                label = "Ajustement fonds dédiés $year", lines = lines
            )
        }

        // ── CR / Bilan — un seul chargement de toutes les lignes de l'année ──
        // Agrégation en mémoire par numéro de compte.
        data class Agg(val label: String, val debit: Double, val credit: Double)
        // Lines are loaded once, including the entries posted above, and aggregated in memory by
        // account number.
        val linesInYear = accountingRepo.getLinesInRange(yearStart, yearEnd)
        // Each account takes its label from its first line.
        val byNumber: Map<String, Agg> = linesInYear.groupBy { it.accountNumber }
            .mapValues { (_, ll) -> Agg(ll.first().accountLabel, ll.sumOf { it.debit }, ll.sumOf { it.credit }) }
        // Le C.R. utilise deux maps de CrLigne (label + montant) : on construit
        // les maps par compte d'abord, puis on regroupe par rubrique.
        val recettesParGroupe = mutableMapOf<String, Double>()
        val depensesParGroupe = mutableMapOf<String, Double>()
        val recettesParCompte = mutableMapOf<String, CrLigne>()
        val depensesParCompte = mutableMapOf<String, CrLigne>()
        byNumber.forEach { (number, agg) ->
            when (number.take(1).toIntOrNull()) {
                7 -> {
                    val amt = agg.credit - agg.debit
                    if (amt > 0.01) {
                        // The per-group maps are keyed by account label and feed the surplus and
                        // the methodology report.
                        recettesParGroupe[agg.label] = amt
                        recettesParCompte[number] = CrLigne(agg.label, amt)
                    }
                }
                6 -> {
                    val amt = agg.debit - agg.credit
                    if (amt > 0.01) {
                        depensesParGroupe[agg.label] = amt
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
        val reportANouveau = closure?.reportANouveau ?: 0.0

        // ── Bilan ────────────────────────────────────────────────────────
        // Bilan N et N-1 construits via le même helper.
        val calN1 = Calendar.getInstance().apply {
            set(year - 1, Calendar.DECEMBER, 31, 23, 59, 59); set(Calendar.MILLISECOND, 999)
        }
        val yearEndN1 = calN1.timeInMillis

        // Trésorerie au cutoff : somme des soldes des comptes de classe 5.
        suspend fun tresorerieAsOf(cutoff: Long): Double {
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
                // An asset is held at the cutoff if it was acquired on or before the cutoff and
                // was not disposed of on or before it.
                it.acquisitionDate <= cutoff && (it.disposalDate == null || it.disposalDate!! > cutoff)
            }
            val closurePrev = fiscalYearRepo.getClosure(y - 1)
            val gross = immosAsOf.sumOf { it.amount }
            val accum = immosAsOf.sumOf { it.accumulatedDepreciationThroughYear(y) }
            val outgoing = loanRepo.getOutstandingAsOf(LoanDirection.OUTGOING, cutoff).toDouble()
            val incoming = loanRepo.getOutstandingAsOf(LoanDirection.INCOMING, cutoff).toDouble()
            val tresorerie = tresorerieAsOf(cutoff)
            val reportPrev = closurePrev?.reportANouveau ?: 0.0
            // Écart au report sur l'exercice : l'excédent pour l'année courante ;
            // sinon différence report(y) - report(y-1) issue des clôtures,
            // 0 si l'exercice y n'est pas clos.
            val ecartReport = when (y) {
                year -> excedent
                else -> {
                    val closureY = fiscalYearRepo.getClosure(y)
                    if (closureY != null) closureY.reportANouveau - (closurePrev?.reportANouveau ?: 0.0) else 0.0
                }
            }
            // For the current year this is the target taken from the project accounts, not the
            // ledger. For N-1 it is the negated ledger balance of 194 at that cutoff.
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
            return BilanRawInputs(y, gross, accum, outgoing, incoming, tresorerie,
                reportPrev, ecartReport, fond, dtu, biens, frl, legsFp, fournisseursNet,
                subv, charges, produits)
        }
        val currentInputs = rawInputsFor(year, yearEnd)
        // N-1 inputs provide the comparative column, using the N-1 cutoff and closures.
        val previousInputs = rawInputsFor(year - 1, yearEndN1)

        val bilanData = buildBilanData(currentInputs, previousInputs)

        // ── CROD / CER ───────────────────────────────────────────────────
        // Origine des dons via CrodMapping.
        val donationsThisYear = donationRepo.getByYear(year)
        // Donations are summed by origin. An origin with no donations is missing from the map and
        // counts as 0 below.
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
        val chargesParDestination = expensesThisYear
            .groupBy { it.destinationOverride ?: CrodMapping.forExpense(it.category) }
            .mapValues { (_, list) -> list.sumOf { it.amount } }

        val crodRaw = CrodRawInputs(
            year = year,
            donsManuels = (donsParOrigine[CrodOrigine.DONS_MANUELS] ?: 0.0) + collectionsTotalYear,
            legs = legsTotalYear,
            mecenat = donsParOrigine[CrodOrigine.MECENAT] ?: 0.0,
            subventions = subventionsThisYear,
            ressourcesInternes = (donsParOrigine[CrodOrigine.AUTRES_PRODUITS] ?: 0.0) +
                cotisationsTotalYear + prestationsTotalYear + ventesTotalYear + revenusDiversTotalYear,
            chargesParDestination = chargesParDestination,
            dotationsAmortissements = depreciationThisYear,
            variationFondsDedies = fondsDediesDelta.coerceAtLeast(0.0)
        )
        val crodData = buildCrodData(crodRaw)
        val cerData = buildCerData(crodData, benevolatValorisation, fondsDedies)

        // ── Génération PDF — CR, Bilan, Méthodologie, Variation fonds ────
        // On ne s'arrête pas à la première erreur : les échecs sont agrégés
        // pour remonter un seul message exploitable.
        val pdfFailures = mutableListOf<String>()
        val pdfSuccess = mutableListOf<String>()
        // Any exception is recorded against the file name and generation continues, so one failed
        // document does not block the others.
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
        tryGenerate(
            "variation-fonds-$year.pdf",
            buildVariationFondsHtml(
                year = year,
                reportANouveauOuverture = currentInputs.reportANouveau,
                resultatExercice = currentInputs.excedentExercice,
                reportANouveauCloture = currentInputs.reportANouveau + currentInputs.excedentExercice,
                fondsDediesOuverture = previousBalance194,
                engagementsCroissance = fondsDediesDelta.coerceAtLeast(0.0),
                reprisesFondsDedies = (-fondsDediesDelta).coerceAtLeast(0.0),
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
        // The error is raised only after all six files have been attempted. Raising it skips the
        // year closure below, so a rerun can retry without having closed the year.
        if (pdfFailures.isNotEmpty()) {
            throw IOException(
                "Échec de génération : ${pdfFailures.joinToString(", ")}" +
                if (pdfSuccess.isNotEmpty()) " (déjà produits avec succès : ${pdfSuccess.joinToString(", ")})" else ""
            )
        }

        // ── Mise à jour RANO ─────────────────────────────────────────────
        fiscalYearRepo.closeYear(year, yearEnd, reportANouveau + excedent)

        true
    }

}
