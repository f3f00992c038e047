/*
 * Builds Excel workbooks from donation, collection, loan, expense, donor, cash register and other
 * records and saves each as an .xlsx file. Each public export runs on the IO dispatcher and loads
 * rows through loadForType or the cash repository. It then fills one sheet per type or register: a
 * styled header row, then rows filtered to the scope's half-open range from toRange. buildFilename
 * and saveAndOpen write the file under a subfolder of the configured output folder, or of a
 * default folder under the user's home, and then try to open it. Records travel as List<Any> and
 * are cast back by type inside fillSheet and getYearsWithData, so the two must agree with
 * loadForType. Every public method catches any exception and returns false instead of throwing.
 */
package service

import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import model.CashRegister
import model.Cotisation
import model.Donation
import model.DonationPledge
import model.Donor
import model.ExportType
import model.GlobalExpense
import model.GoodsSale
import model.Loan
import model.MosqueeCollection
import model.PaymentMethod
import model.ResetScope
import model.RevenuDivers
import model.ServiceItem
import model.toRange

import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import repository.CashRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.LoanRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SettingsRepository
import repository.VirtualAccountRepository

/**
 * Gets one repository per exported record kind, plus the settings repository that supplies the
 * output folder and the cash repository that supplies registers, budget sources and movements.
 */
class ExcelExportServiceImpl(
    private val donationRepo: DonationRepository,
    private val collectionRepo: CollectionRepository,
    private val cotisationRepo: CotisationRepository,
    private val serviceRepo: ServiceRepository,
    private val goodsRepo: GoodsSaleRepository,
    private val loanRepo: LoanRepository,
    private val pledgeRepo: PledgeRepository,
    private val expenseRepo: GlobalExpenseRepository,
    private val revenuRepo: RevenusDiversRepository,
    private val donorRepo: DonorRepository,
    private val settingsRepo: SettingsRepository,
    private val cashRepo: CashRepository,
    private val vaRepo: VirtualAccountRepository
) : ExcelExportService {

    /**
     * Day/month/four-digit-year pattern in the default time zone, shared by every date cell
     * written by this class.
     */
    private val dateFmt = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Null and 0 both give an empty cell, so records with no deposit or receipt date show a blank
     * instead of the epoch date.
     */
    private fun fmtDate(ms: Long?) = if (ms != null && ms != 0L) dateFmt.format(Date(ms)) else ""
    /**
     * Yes/no values are written as French labels to match the French column headers.
     */
    private fun fmtBool(b: Boolean) = if (b) "Oui" else "Non"
    /**
     * Deposit status only matters for cash: any other payment method shows "-" whatever
     * isDeposited holds.
     */
    private fun fmtDeposited(method: PaymentMethod, isDeposited: Boolean) =
        if (method == PaymentMethod.CASH) fmtBool(isDeposited) else "-"

    // ── Public API ────────────────────────────────────────────────────────────────

    override suspend fun exportCategory(type: ExportType, scope: ResetScope): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val wb = XSSFWorkbook()
                // Loaded once and reused for the main sheet and for every per-year sheet added
                // below.
                val data = loadForType(type)

                // The first tab is named after type.sheetName and covers the requested scope; for
                // All this is the whole range from toRange.
                fillSheet(wb, type, scope, data)

                // Pour "Tout", ajouter un onglet par année supplémentaire
                if (scope is ResetScope.All && type != ExportType.DONORS) {
                    // Donors have no date field, so they get no year tabs; getYearsWithData would
                    // return an empty list for them anyway.
                    val years = getYearsWithData(type, data)
                    // Each extra tab is named after its four-digit year and holds only that year's
                    // rows, so an All export with data in two years ends up with three tabs.
                    years.forEach { year ->
                        fillSheet(wb, type, ResetScope.ByYear(year), data,
                            sheetNameOverride = year.toString())
                    }
                }

                // The subfolder is named after the sheet, so each category's exports collect in
                // their own folder.
                val filename = buildFilename(type.sheetName, scope)
                saveAndOpen(wb, filename, subfolder = type.sheetName)
                true
            } catch (_: Exception) { false }
        }

    /**
     * One workbook with one sheet per ExportType entry, in enum declaration order, and no per-year
     * tabs even for All. Sheet names come from type.sheetName, so two types sharing a name would
     * make createSheet throw and the export return false.
     */
    override suspend fun exportAll(scope: ResetScope): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val wb = XSSFWorkbook()
                ExportType.entries.forEach { type ->
                    val data = loadForType(type)
                    fillSheet(wb, type, scope, data)
                }
                val filename = buildFilename("Export_General", scope)
                saveAndOpen(wb, filename, subfolder = "Général")
                true
            } catch (_: Exception) { false }
        }

    // ── Export caisses ────────────────────────────────────────────────────────────

    override suspend fun exportCashRegister(registerId: Int, scope: ResetScope): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // An unknown register id returns false before any workbook or file is created.
                val register = cashRepo.getRegisterById(registerId) ?: return@withContext false
                val wb = XSSFWorkbook()
                fillCashSheet(wb, register, scope)
                val filename = buildFilename("Caisse_${register.poleName}", scope)
                saveAndOpen(wb, filename, subfolder = "Caisses")
                true
            } catch (_: Exception) { false }
        }

    /**
     * Puts all registers in one workbook, one sheet each, named through uniqueSheetName so that
     * registers with the same pole name do not collide.
     */
    override suspend fun exportCashAll(scope: ResetScope): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val registers = cashRepo.getAllRegisters()
                val wb = XSSFWorkbook()
                // With no registers, a single blank sheet is added so the saved workbook still
                // contains a sheet.
                if (registers.isEmpty()) wb.createSheet("Caisses")
                else registers.forEach { fillCashSheet(wb, it, scope) }
                val filename = buildFilename("Caisses", scope)
                saveAndOpen(wb, filename, subfolder = "Caisses")
                true
            } catch (_: Exception) { false }
        }

    // ── Helpers caisse ────────────────────────────────────────────────────────────

    private fun uniqueSheetName(wb: XSSFWorkbook, raw: String): String {
        // createSafeSheetName swaps characters Excel forbids and keeps at most 31; a blank pole
        // name falls back to "Caisse". Cutting to 28 leaves room for a suffix.
        val safe = WorkbookUtil.createSafeSheetName(raw.ifBlank { "Caisse" })
            .take(28) // marge pour suffixe numérique
        var name = safe
        var n = 1
        // On a clash, the first 25 characters are kept and _1, _2 and so on are tried in turn:
        // three registers named "Entretien" become "Entretien", "Entretien_1" and "Entretien_2".
        // Names stay under 31 characters until the counter reaches five digits.
        while (wb.getSheet(name) != null) { name = "${safe.take(25)}_$n"; n++ }
        return name
    }

    /**
     * Layout is three summary lines (name, allocated budget with its sources, current balance) in
     * rows 0 to 2, a blank row 3, headers in row 4 and movements from row 5.
     */
    private suspend fun fillCashSheet(wb: XSSFWorkbook, register: CashRegister, scope: ResetScope) {
        val sheet = wb.createSheet(uniqueSheetName(wb, register.poleName))
        val headerStyle = wb.createCellStyle().apply {
            fillPattern = FillPatternType.SOLID_FOREGROUND
            fillForegroundColor = IndexedColors.DARK_GREEN.index
            val f = wb.createFont().apply { bold = true; color = IndexedColors.WHITE.index }
            setFont(f)
        }
        // start is inclusive and end exclusive, as the movement filter below applies them.
        val (start, end) = scope.toRange()

        // Résumé budget (sources + allocated)
        val sources = cashRepo.getBudgetSources(register.id)
        // "%.2f" uses the default locale, so the decimal separator may be a comma; two sources
        // read like "A : 150.00 €, B : 50.50 €".
        val sourceSummary = sources.joinToString(", ") { "${it.accountName} : ${"%.2f".format(it.amount)} €" }

        // En-tête résumé
        var rowIdx = 0
        // Post-increment writes row 0 and leaves rowIdx at 1 for the next line.
        sheet.createRow(rowIdx++).getOrCreateCell(0).setCellValue("Caisse : ${register.poleName}")
        // The source list is appended in parentheses only when at least one source exists.
        sheet.createRow(rowIdx++).getOrCreateCell(0).setCellValue(
            "Budget alloué : ${"%.2f".format(register.allocatedBudget)} €" +
                if (sources.isNotEmpty()) "  (${sourceSummary})" else ""
        )
        sheet.createRow(rowIdx++).getOrCreateCell(0).setCellValue(
            "Solde actuel : ${"%.2f".format(register.currentBalance)} €"
        )
        // Row 3 is left empty, so the column headers land on row 4.
        rowIdx++ // ligne vide

        // En-têtes colonnes
        val headers = listOf("Date", "Type", "Libellé", "Fournisseur", "Étiquette budget", "Montant (€)")
        // The header row index stays in rowIdx, and data rows start at rowIdx + 1.
        val headerRow = sheet.createRow(rowIdx)
        headers.forEachIndexed { i, h ->
            headerRow.createCell(i).apply { setCellValue(h); cellStyle = headerStyle }
        }

        // Données
        val movements = cashRepo.getMovements(register.id)
        // Indexing happens after filtering, so rows stay contiguous with no gaps for excluded
        // movements.
        movements
            .filter { it.date >= start && it.date < end }
            .forEachIndexed { i, mv ->
                val row = sheet.createRow(rowIdx + 1 + i)
                row.getOrCreateCell(0).setCellValue(fmtDate(mv.date))
                row.getOrCreateCell(1).setCellValue(mv.type.label)
                row.getOrCreateCell(2).setCellValue(mv.label)
                row.getOrCreateCell(3).setCellValue(mv.supplier ?: "")
                row.getOrCreateCell(4).setCellValue(mv.budgetLabel ?: "")
                // Written as a number, not text, so the column can be summed in Excel; the sign is
                // kept as stored.
                row.getOrCreateCell(5).setCellValue(mv.amount)
            }

        // Autosizing column 0 also takes the long summary lines into account, so that column may
        // end up wider than its dates need.
        headers.indices.forEach { sheet.autoSizeColumn(it) }
    }

    // ── Load data per type ────────────────────────────────────────────────────────

    private suspend fun loadForType(type: ExportType): List<Any> = when (type) {
        // The when is exhaustive over ExportType, so a new type won't compile until it is mapped
        // here, in fillSheet and in getYearsWithData.
        ExportType.DONATIONS      -> donationRepo.getAll()
        ExportType.COLLECTIONS    -> collectionRepo.getAll()
        ExportType.COTISATIONS    -> cotisationRepo.getAll()
        ExportType.SERVICES       -> serviceRepo.getAll()
        ExportType.GOODS          -> goodsRepo.getAll()
        ExportType.LOANS          -> loanRepo.getAll()
        ExportType.PLEDGES        -> pledgeRepo.getAll()
        ExportType.EXPENSES       -> expenseRepo.getAll()
        ExportType.REVENUS_DIVERS -> revenuRepo.getAll()
        ExportType.DONORS         -> donorRepo.getAll()
    }

    // ── Fill sheet ────────────────────────────────────────────────────────────────

    private fun fillSheet(
        wb: XSSFWorkbook,
        type: ExportType,
        scope: ResetScope,
        data: List<Any>,
        sheetNameOverride: String? = null
    ) {
        // The override is used for the per-year tabs; POI throws on a duplicate sheet name, and
        // the caller then returns false.
        val sheet = wb.createSheet(sheetNameOverride ?: type.sheetName)

        // Header style
        val headerStyle = wb.createCellStyle().apply {
            fillPattern = FillPatternType.SOLID_FOREGROUND
            fillForegroundColor = IndexedColors.DARK_GREEN.index
            val font = wb.createFont().apply { bold = true; color = IndexedColors.WHITE.index }
            setFont(font)
        }

        // Each dated branch below keeps records with start <= date < end, so a record stamped
        // exactly at end goes to the next period.
        val (start, end) = scope.toRange()

        // Every branch writes its headers on row 0 and data from row 1, with column indexes
        // matching the positions in its headers list.
        when (type) {
            ExportType.DONATIONS -> {
                val headers = listOf("Date", "Donateur", "Catégorie", "Montant (€)", "Moyen paiement", "Anonyme", "Déposé", "Date dépôt", "Reçu fiscal")
                writeHeader(sheet, headerStyle, headers)
                // The cast is unchecked: a list of the wrong element type only fails when an
                // element is read, and the ClassCastException is caught by the public caller.
                @Suppress("UNCHECKED_CAST")
                (data as List<Donation>)
                    .filter { it.date >= start && it.date < end }
                    .forEachIndexed { i, d ->
                        val row = sheet.createRow(i + 1)
                        row.getOrCreateCell(0).setCellValue(fmtDate(d.date))
                        row.getOrCreateCell(1).setCellValue(d.donorName)
                        row.getOrCreateCell(2).setCellValue(d.category.label)
                        row.getOrCreateCell(3).setCellValue(d.amount)
                        row.getOrCreateCell(4).setCellValue(d.paymentMethod.label)
                        row.getOrCreateCell(5).setCellValue(fmtBool(d.isAnonymous))
                        row.getOrCreateCell(6).setCellValue(fmtDeposited(d.paymentMethod, d.isDeposited))
                        row.getOrCreateCell(7).setCellValue(fmtDate(d.bankDepositDate))
                        // Shows Oui once a fiscal receipt date is recorded, whatever that date is.
                        row.getOrCreateCell(8).setCellValue(fmtBool(d.fiscalReceiptDate != null))
                    }
            }
            ExportType.COLLECTIONS -> {
                val headers = listOf("Date", "Événement", "Lieu", "Pièces (€)", "Billets (€)", "CB/TPE (€)", "Total (€)", "Validé", "Déposé", "Date dépôt")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<MosqueeCollection>)
                    .filter { it.date >= start && it.date < end }
                    .forEachIndexed { i, c ->
                        val row = sheet.createRow(i + 1)
                        row.getOrCreateCell(0).setCellValue(fmtDate(c.date))
                        row.getOrCreateCell(1).setCellValue(c.eventName)
                        row.getOrCreateCell(2).setCellValue(c.location ?: "")
                        row.getOrCreateCell(3).setCellValue(c.amountCoins)
                        row.getOrCreateCell(4).setCellValue(c.amountBills)
                        row.getOrCreateCell(5).setCellValue(c.amountCard)
                        // The stored total is written as is, not recomputed from coins, bills and
                        // card.
                        row.getOrCreateCell(6).setCellValue(c.total)
                        row.getOrCreateCell(7).setCellValue(fmtBool(c.isValidated))
                        row.getOrCreateCell(8).setCellValue(fmtBool(c.isDeposited))
                        row.getOrCreateCell(9).setCellValue(fmtDate(c.bankDepositDate))
                    }
            }
            ExportType.COTISATIONS -> {
                val headers = listOf("Date", "Prénom", "Nom", "Période", "Type", "Montant (€)", "Moyen paiement", "Déposé", "Date dépôt")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<Cotisation>)
                    .filter { it.date >= start && it.date < end }
                    .forEachIndexed { i, c ->
                        val row = sheet.createRow(i + 1)
                        row.getOrCreateCell(0).setCellValue(fmtDate(c.date))
                        row.getOrCreateCell(1).setCellValue(c.firstName)
                        row.getOrCreateCell(2).setCellValue(c.lastName)
                        // The period is copied as stored, with no date formatting.
                        row.getOrCreateCell(3).setCellValue(c.period)
                        row.getOrCreateCell(4).setCellValue(c.category.label)
                        row.getOrCreateCell(5).setCellValue(c.amount)
                        row.getOrCreateCell(6).setCellValue(c.paymentMethod.label)
                        row.getOrCreateCell(7).setCellValue(fmtDeposited(c.paymentMethod, c.isDeposited))
                        row.getOrCreateCell(8).setCellValue(fmtDate(c.bankDepositDate))
                    }
            }
            ExportType.SERVICES -> {
                val headers = listOf("Date", "Client (nom)", "Client (prénom)", "Description", "Catégorie", "Montant (€)", "Moyen paiement", "Déposé", "Date dépôt")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<ServiceItem>)
                    .filter { it.serviceDate >= start && it.serviceDate < end }
                    .forEachIndexed { i, s ->
                        val row = sheet.createRow(i + 1)
                        // Services are filtered and dated by serviceDate rather than by a generic
                        // date field.
                        row.getOrCreateCell(0).setCellValue(fmtDate(s.serviceDate))
                        row.getOrCreateCell(1).setCellValue(s.clientName)
                        row.getOrCreateCell(2).setCellValue(s.clientFirstName)
                        row.getOrCreateCell(3).setCellValue(s.description)
                        row.getOrCreateCell(4).setCellValue(s.category.label)
                        row.getOrCreateCell(5).setCellValue(s.amount)
                        row.getOrCreateCell(6).setCellValue(s.paymentMethod.label)
                        row.getOrCreateCell(7).setCellValue(fmtDeposited(s.paymentMethod, s.isDeposited))
                        row.getOrCreateCell(8).setCellValue(fmtDate(s.bankDepositDate))
                    }
            }
            ExportType.GOODS -> {
                val headers = listOf("Date", "Article", "Quantité", "Prix unitaire (€)", "Total (€)", "Acheteur", "Moyen paiement", "Déposé", "Date dépôt")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<GoodsSale>)
                    .filter { it.date >= start && it.date < end }
                    .forEachIndexed { i, g ->
                        val row = sheet.createRow(i + 1)
                        row.getOrCreateCell(0).setCellValue(fmtDate(g.date))
                        row.getOrCreateCell(1).setCellValue(g.itemName)
                        // POI's numeric setCellValue takes a Double, so the integer quantity is
                        // widened first.
                        row.getOrCreateCell(2).setCellValue(g.quantity.toDouble())
                        row.getOrCreateCell(3).setCellValue(g.unitPrice)
                        row.getOrCreateCell(4).setCellValue(g.totalAmount)
                        row.getOrCreateCell(5).setCellValue(g.buyerName ?: "")
                        row.getOrCreateCell(6).setCellValue(g.paymentMethod.label)
                        row.getOrCreateCell(7).setCellValue(fmtDeposited(g.paymentMethod, g.isDeposited))
                        row.getOrCreateCell(8).setCellValue(fmtDate(g.bankDepositDate))
                    }
            }
            ExportType.LOANS -> {
                val headers = listOf("Date début", "Échéance max", "Personne", "Direction", "Montant (€)", "Remboursé (€)", "Restant (€)", "Statut")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<Loan>)
                    .filter { it.startDate >= start && it.startDate < end }
                    .forEachIndexed { i, l ->
                        val row = sheet.createRow(i + 1)
                        // Loans are filtered on their start date only, so a loan started before
                        // the period does not appear even if it is still open.
                        row.getOrCreateCell(0).setCellValue(fmtDate(l.startDate))
                        row.getOrCreateCell(1).setCellValue(fmtDate(l.maxDueDate))
                        row.getOrCreateCell(2).setCellValue(l.personName)
                        row.getOrCreateCell(3).setCellValue(l.direction.label)
                        row.getOrCreateCell(4).setCellValue(l.amount)
                        row.getOrCreateCell(5).setCellValue(l.totalRepaid)
                        // Remaining amount is derived at export time: a 500 loan with 120 repaid
                        // shows 380, and over-repayment gives a negative value.
                        row.getOrCreateCell(6).setCellValue(l.amount - l.totalRepaid)
                        row.getOrCreateCell(7).setCellValue(l.status.label)
                    }
            }
            ExportType.PLEDGES -> {
                val headers = listOf("Date attendue", "Donateur", "Catégorie", "Label projet", "Montant (€)", "Statut", "Notes")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<DonationPledge>)
                    .filter { it.expectedDate >= start && it.expectedDate < end }
                    .forEachIndexed { i, p ->
                        val row = sheet.createRow(i + 1)
                        // Pledges are placed in a period by their expected date, not by when they
                        // were recorded.
                        row.getOrCreateCell(0).setCellValue(fmtDate(p.expectedDate))
                        row.getOrCreateCell(1).setCellValue(p.donorName)
                        row.getOrCreateCell(2).setCellValue(p.category.label)
                        row.getOrCreateCell(3).setCellValue(p.projectLabel ?: "")
                        row.getOrCreateCell(4).setCellValue(p.amount)
                        row.getOrCreateCell(5).setCellValue(p.status.label)
                        row.getOrCreateCell(6).setCellValue(p.notes ?: "")
                    }
            }
            ExportType.EXPENSES -> {
                val headers = listOf("Date", "Libellé", "Fournisseur", "Catégorie", "Montant (€)", "Notes")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<GlobalExpense>)
                    .filter { it.date >= start && it.date < end }
                    .forEachIndexed { i, e ->
                        val row = sheet.createRow(i + 1)
                        row.getOrCreateCell(0).setCellValue(fmtDate(e.date))
                        row.getOrCreateCell(1).setCellValue(e.label)
                        // A missing supplier becomes an empty cell rather than the text "null".
                        row.getOrCreateCell(2).setCellValue(e.supplier ?: "")
                        row.getOrCreateCell(3).setCellValue(e.category.label)
                        row.getOrCreateCell(4).setCellValue(e.amount)
                        row.getOrCreateCell(5).setCellValue(e.notes ?: "")
                    }
            }
            ExportType.REVENUS_DIVERS -> {
                val headers = listOf("Date", "Catégorie", "Montant (€)", "Moyen paiement", "Déposé", "Date dépôt", "Notes")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<RevenuDivers>)
                    .filter { it.date >= start && it.date < end }
                    .forEachIndexed { i, r ->
                        val row = sheet.createRow(i + 1)
                        row.getOrCreateCell(0).setCellValue(fmtDate(r.date))
                        row.getOrCreateCell(1).setCellValue(r.category.label)
                        row.getOrCreateCell(2).setCellValue(r.amount)
                        row.getOrCreateCell(3).setCellValue(r.paymentMethod.label)
                        // The same cash-only deposit rule as donations applies to other income.
                        row.getOrCreateCell(4).setCellValue(fmtDeposited(r.paymentMethod, r.isDeposited))
                        row.getOrCreateCell(5).setCellValue(fmtDate(r.bankDepositDate))
                        row.getOrCreateCell(6).setCellValue(r.notes ?: "")
                    }
            }
            ExportType.DONORS -> {
                val headers = listOf("Prénom", "Nom", "Société", "Adresse", "Code postal", "Ville", "Téléphone", "Email", "Type", "Reçu fiscal", "Total dons (€)", "Nb dons")
                writeHeader(sheet, headerStyle, headers)
                @Suppress("UNCHECKED_CAST")
                (data as List<Donor>).forEachIndexed { i, d ->
                    val row = sheet.createRow(i + 1)
                    row.getOrCreateCell(0).setCellValue(d.firstName)
                    row.getOrCreateCell(1).setCellValue(d.lastName)
                    row.getOrCreateCell(2).setCellValue(d.company ?: "")
                    row.getOrCreateCell(3).setCellValue(d.address ?: "")
                    row.getOrCreateCell(4).setCellValue(d.postalCode ?: "")
                    row.getOrCreateCell(5).setCellValue(d.city ?: "")
                    row.getOrCreateCell(6).setCellValue(d.phone ?: "")
                    row.getOrCreateCell(7).setCellValue(d.email ?: "")
                    row.getOrCreateCell(8).setCellValue(d.donorType.label)
                    row.getOrCreateCell(9).setCellValue(fmtBool(d.wantsFiscalReceipt))
                    row.getOrCreateCell(10).setCellValue(d.totalDonated)
                    // The donation count is widened to Double for the numeric cell, like the goods
                    // quantity.
                    row.getOrCreateCell(11).setCellValue(d.donationCount.toDouble())
                }
            }
        }

        // Auto-size columns
        val lastCol = sheet.getRow(0)?.lastCellNum?.toInt() ?: 0
        // lastCellNum is one past the last index, so 9 header cells give 9 and columns 0 to 8 are
        // autosized; a missing header row gives 0 and skips sizing.
        for (i in 0 until lastCol) sheet.autoSizeColumn(i)
    }

    /**
     * Always writes row 0, and each branch of fillSheet calls it before any data row is created.
     */
    private fun writeHeader(sheet: org.apache.poi.ss.usermodel.Sheet, style: org.apache.poi.ss.usermodel.CellStyle, headers: List<String>) {
        val row = sheet.createRow(0)
        headers.forEachIndexed { i, h ->
            row.createCell(i).apply { setCellValue(h); cellStyle = style }
        }
    }

    /**
     * Falls back to createCell when the column is empty; every row here is new, so the fallback is
     * what runs.
     */
    private fun org.apache.poi.ss.usermodel.Row.getOrCreateCell(col: Int) =
        getCell(col) ?: createCell(col)

    // ── Helpers ───────────────────────────────────────────────────────────────────

    private fun buildFilename(baseName: String, scope: ResetScope): String {
        // The suffix follows the scope: All gives "Complet", a year gives the year, and a month
        // pads to two digits, so month 3 gives "<year>_03".
        val suffix = when (scope) {
            is ResetScope.All     -> "Complet"
            is ResetScope.ByYear  -> "${scope.year}"
            is ResetScope.ByMonth -> "${scope.year}_${scope.month.toString().padStart(2, '0')}"
        }
        // Any character outside ASCII letters, digits, underscore and the À–ÿ range becomes "_",
        // so "Caisse_Entretien local" becomes "Caisse_Entretien_local". The "Export_" prefix is
        // always added, so "Export_General" gives "Export_Export_General_Complet.xlsx".
        val safe = baseName.replace(Regex("[^a-zA-ZÀ-ÿ0-9_]"), "_")
        return "Export_${safe}_$suffix.xlsx"
    }

    /**
     * Uses the same date field as each fillSheet filter, so every listed year has at least one
     * record with a positive timestamp in that year.
     */
    private fun getYearsWithData(type: ExportType, data: List<Any>): List<Int> {
        // A single Calendar in the default time zone is reused to turn each timestamp into its
        // year.
        val cal = Calendar.getInstance()
        return when (type) {
            ExportType.DONATIONS      -> @Suppress("UNCHECKED_CAST") (data as List<Donation>).map { it.date }
            ExportType.COLLECTIONS    -> @Suppress("UNCHECKED_CAST") (data as List<MosqueeCollection>).map { it.date }
            ExportType.COTISATIONS    -> @Suppress("UNCHECKED_CAST") (data as List<Cotisation>).map { it.date }
            ExportType.SERVICES       -> @Suppress("UNCHECKED_CAST") (data as List<ServiceItem>).map { it.serviceDate }
            ExportType.GOODS          -> @Suppress("UNCHECKED_CAST") (data as List<GoodsSale>).map { it.date }
            ExportType.LOANS          -> @Suppress("UNCHECKED_CAST") (data as List<Loan>).map { it.startDate }
            ExportType.PLEDGES        -> @Suppress("UNCHECKED_CAST") (data as List<DonationPledge>).map { it.expectedDate }
            ExportType.EXPENSES       -> @Suppress("UNCHECKED_CAST") (data as List<GlobalExpense>).map { it.date }
            ExportType.REVENUS_DIVERS -> @Suppress("UNCHECKED_CAST") (data as List<RevenuDivers>).map { it.date }
            ExportType.DONORS         -> emptyList()
        }.filter { it > 0L }
         .map { cal.timeInMillis = it; cal.get(Calendar.YEAR) }
         .distinct()
         .sorted()
    }

    /**
     * Writes the workbook, closes it and then tries to open the file; the workbook cannot be
     * reused after this call.
     */
    private suspend fun saveAndOpen(wb: XSSFWorkbook, filename: String, subfolder: String) {
        val settings = settingsRepo.getSettings()
        // A blank output path in the settings falls back to a fixed folder under the user's home
        // directory.
        val baseDir = if (settings.excelOutputPath.isNotBlank())
            File(settings.excelOutputPath)
        else
            File(System.getProperty("user.home"), "Amanah Compta/Excel")

        // mkdirs creates missing parent folders; if it fails, the FileOutputStream below throws
        // and the export returns false.
        val dir = File(baseDir, subfolder).also { it.mkdirs() }
        // The same type and scope always give the same name, so exporting again replaces the
        // earlier file.
        val file = File(dir, filename)

        // use closes the stream even if the write throws; the workbook is closed only after a
        // successful write.
        FileOutputStream(file).use { wb.write(it) }
        wb.close()

        // Desktop throws on headless systems or when no application is associated with .xlsx; the
        // file is already saved, so the export still counts as a success.
        try { Desktop.getDesktop().open(file) } catch (_: Exception) { /* File saved, open is optional */ }
    }
}
