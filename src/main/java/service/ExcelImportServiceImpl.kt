/*
 * Imports rows from spreadsheets and CSV files into the repositories of ten record types:
 * donations, cotisations, donors, expenses, collections, services, goods sales, loans, pledges and
 * miscellaneous income. parseSheets lists the sheets of a file. readPreview and readAllRows turn
 * one sheet into maps from header text to cell text. suggestMapping proposes a field name for each
 * header from the synonym table. validateRows applies the mapping, then tags each row as ignored,
 * erroneous or duplicate. importRows writes the remaining rows under one ImportBatch. Rows must go
 * through validateRows before importRows, because importRows reads the status, ignored flag and
 * mappedValues that validateRows fills in.
 */
package service

import model.Cotisation
import model.Donation
import model.DonationCategory
import model.DonationPledge
import model.Donor
import model.DonorType
import model.GlobalExpense
import model.GlobalExpenseCategory
import model.GoodsSale
import model.ImportBatch
import model.ImportResult
import model.ImportRow
import model.ImportRowStatus
import model.ImportType
import model.Loan
import model.LoanDirection
import model.MosqueeCollection
import model.PaymentMethod
import model.RevenuDivers
import model.RevenuDiversCategory
import model.ServiceCategory
import model.ServiceItem
import model.SheetInfo

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImportBatchRepository
import repository.LoanRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds one repository per import type plus the batch repository. Between calls it keeps only the
 * read-only synonym, split-type and required-field tables and the shared list of date formatters.
 * Field names such as "amount", "donorName" or "_ignore" are plain strings. The values produced by
 * suggestMapping, checked by validateRows and read by insertRow must therefore stay spelled the
 * same in all three places.
 */
class ExcelImportServiceImpl(
    private val donationRepo: DonationRepository,
    private val donorRepo: DonorRepository,
    private val cotisationRepo: CotisationRepository,
    private val expenseRepo: GlobalExpenseRepository,
    private val collectionRepo: CollectionRepository,
    private val serviceRepo: ServiceRepository,
    private val goodsRepo: GoodsSaleRepository,
    private val loanRepo: LoanRepository,
    private val pledgeRepo: PledgeRepository,
    private val revenusDiversRepo: RevenusDiversRepository,
    private val batchRepo: ImportBatchRepository
) : ExcelImportService {

    // Synonymes partagés au niveau de la classe
    private val synonyms = mapOf(
        // montant
        "montant" to "amount", "don" to "amount", "somme" to "amount", "euros" to "amount",
        "total" to "amount", "montantdon" to "amount", "valeur" to "amount",
        // date
        "date" to "date", "versement" to "date", "paiement" to "date",
        "datedon" to "date", "dateversement" to "date", "datepaiement" to "date",
        // nom
        "nom" to "donorName", "donateur" to "donorName", "membre" to "donorName",
        "nomprenom" to "donorName", "nomdudonateur" to "donorName", "nomdumembre" to "donorName",
        "client" to "donorName",
        // mode de paiement
        "mode" to "paymentMethod", "modereglement" to "paymentMethod",
        "modepaiement" to "paymentMethod", "reglement" to "paymentMethod",
        // catégorie
        "categorie" to "category", "type" to "category", "nature" to "category",
        // période
        "periode" to "period", "annee" to "period", "exercice" to "period", "periodicite" to "period",
        // autres
        "notes" to "notes", "remarque" to "notes", "commentaire" to "notes", "observation" to "notes",
        "email" to "email", "mail" to "email", "courriel" to "email",
        "telephone" to "phone", "tel" to "phone", "phone" to "phone", "mobile" to "phone",
        "adresse" to "address", "rue" to "address",
        "ville" to "city",
        "cp" to "postalCode", "codepostal" to "postalCode",
        // catalogue boutique
        "quantite" to "quantity", "qte" to "quantity", "qty" to "quantity",
        "prixunitaire" to "unitPrice", "pu" to "unitPrice", "prix" to "unitPrice",
        "fournisseur" to "supplier", "prestataire" to "supplier",
        "libelle" to "label", "intitule" to "label", "objet" to "label",
        "description" to "label", "article" to "label", "designation" to "label",
        // prénom
        "prenom" to "firstName", "firstname" to "firstName",
        "prenomclient" to "clientFirstName", "firstnameclient" to "clientFirstName",
        // nom de famille distinct (split automatique géré séparément ci-dessous)
        "lastname" to "lastName",
        // nom de collecte / événement
        "evenement" to "eventName", "nomcollecte" to "eventName",
        // bénéficiaire prêt
        "personne" to "donorName", "emprunteur" to "donorName", "preteur" to "donorName",
        // société / entreprise
        "societe" to "company", "entreprise" to "company",
        // type donateur
        "typedonateur" to "donorType", "profil" to "donorType",
        // booléens
        "recufiscal" to "wantsFiscalReceipt", "attestation" to "wantsFiscalReceipt", "cerfa" to "wantsFiscalReceipt", "fiscale" to "wantsFiscalReceipt",
        "origineetrangere" to "isForeignOrigin", "etranger" to "isForeignOrigin",
        "depose" to "bankDeposited", "depot" to "bankDeposited", "remisebanque" to "bankDeposited", "virealabanque" to "bankDeposited",
        // réceptionnaire
        "encaisseur" to "receivedBy", "collecteur" to "receivedBy", "recupar" to "receivedBy",
        // date echeance
        "echeance" to "date", "dateecheance" to "date", "dateprevu" to "date", "dateprevue" to "date",
        // montant promesse
        "montantpromis" to "amount", "montantpromesse" to "amount",
        // projet
        "nomprojet" to "projectLabel", "labelprojet" to "projectLabel",
        // collecte - décomposition monnaie
        "pieces" to "amountCoins", "piece" to "amountCoins", "monnaie" to "amountCoins",
        "billets" to "amountBills", "billet" to "amountBills",
        "especes" to "amountBills", "espece" to "amountBills", "liquide" to "amountBills", "liquides" to "amountBills",
        "cb" to "amountCard", "tpe" to "amountCard", "cartebancaire" to "amountCard", "cartebanquaire" to "amountCard",
        // collectes - responsable, lieu, validateurs
        "responsable" to "responsible", "animateur" to "responsible",
        "lieu" to "location", "localisation" to "location",
        "validateur1" to "validator1", "verificateur1" to "validator1",
        "validateur2" to "validator2", "verificateur2" to "validator2",
        // prix total (quantité implicite = 1)
        "prixtotal" to "totalPrice", "montanttotal" to "totalPrice", "totale" to "totalPrice",
        // acheteur → alias donorName pour services
        "acheteur" to "donorName",
        // prêts - direction
        "direction" to "direction", "directionpret" to "direction", "typepret" to "direction",
        // prêts - date de début du prêt
        "datedebutpret" to "date", "datedemission" to "date",
        // autres montants génériques
        "revenu" to "amount", "recette" to "amount",
        // compte virtuel source/destination
        "compte" to "virtualAccountName", "comptedebite" to "virtualAccountName", "comptedebiter" to "virtualAccountName",
        "comptesource" to "virtualAccountName", "comptedestination" to "virtualAccountName"
    )

    // Types où la colonne "nom" doit être splittée automatiquement en prénom + nom de famille
    private val lastNameSplitTypes = setOf(ImportType.DONORS, ImportType.COTISATIONS, ImportType.PLEDGES)

    // Champs obligatoires par type d'import
    private val requiredFields = mapOf(
        ImportType.DONATIONS        to listOf("amount", "date"),
        ImportType.COTISATIONS      to listOf("firstName", "lastName", "amount"),
        ImportType.DONORS           to listOf("firstName", "lastName"),
        ImportType.EXPENSES         to listOf("label", "amount", "date"),
        ImportType.COLLECTIONS      to listOf("date"),
        ImportType.SERVICES         to listOf("donorName", "amount"),
        ImportType.GOODS            to listOf("label"),
        ImportType.LOANS            to listOf("donorName", "amount", "date"),
        ImportType.PLEDGES          to listOf("firstName", "lastName", "amount", "date"),
        ImportType.REVENUS_DIVERS   to listOf("amount")
    )

    /**
     * parseDate tries these in list order and the first format that reads the text wins. Strict
     * parsing (isLenient = false) makes out-of-range values fail instead of rolling over. For
     * example, "12/31/2024" fails every day-first format because month 31 is rejected, and only
     * "MM/dd/yyyy" reads it. "05/04/2024" is always read day first. With "yy", a four-digit year
     * is taken literally, and a two-digit year is placed within 80 years before and 20 after the
     * formatter's creation.
     */
    private val dateParsers = listOf(
        SimpleDateFormat("d/M/yy"),
        SimpleDateFormat("dd/MM/yyyy"),
        SimpleDateFormat("d/M/yyyy"),
        SimpleDateFormat("d.M.yy"),
        SimpleDateFormat("dd.MM.yyyy"),
        SimpleDateFormat("d.M.yyyy"),
        SimpleDateFormat("yyyy-MM-dd"),
        SimpleDateFormat("dd-MM-yyyy"),
        SimpleDateFormat("MM/dd/yyyy"),
        // Mois en français (majuscules ou minuscules)
        SimpleDateFormat("d MMMM yyyy", Locale.FRENCH),
        SimpleDateFormat("d MMM yyyy", Locale.FRENCH),
        // Mois abrégés avec séparateur tiret
        SimpleDateFormat("dd-MMM-yy",   Locale.FRENCH),
        SimpleDateFormat("d-MMM-yy",    Locale.FRENCH),
        SimpleDateFormat("dd-MMM-yyyy", Locale.FRENCH),
        SimpleDateFormat("d-MMM-yyyy",  Locale.FRENCH),
        // Mois en anglais
        SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH),
        SimpleDateFormat("d MMM yyyy",  Locale.ENGLISH),
        SimpleDateFormat("dd-MMM-yy",   Locale.ENGLISH),
        SimpleDateFormat("d-MMM-yy",    Locale.ENGLISH),
        SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH),
        SimpleDateFormat("d-MMM-yyyy",  Locale.ENGLISH),
        // Mois en arabe
        SimpleDateFormat("d MMMM yyyy", Locale("ar")),
        SimpleDateFormat("d MMM yyyy",  Locale("ar"))
    ).onEach { it.isLenient = false }

    // ── Pickers ─────────────────────────────────────────────────────────────

    override suspend fun pickFile(): String? = withContext(Dispatchers.Main) { pickFileDialog() }

    /**
     * Unlike pickFile, which switches to the Main dispatcher, this dialog starts on the IO
     * dispatcher. Both hand back the worker's result unchanged.
     */
    override suspend fun pickFolder(): String? = withContext(Dispatchers.IO) { pickFolderDialog() }

    // ── Lecture des feuilles ─────────────────────────────────────────────────

    override suspend fun parseSheets(path: String): List<SheetInfo> = withContext(Dispatchers.IO) {
        // Sheet listing runs on the IO dispatcher through ParseSheetsWorker, which receives this
        // service as well as the path.
        parseSheetInfos(path)
    }

    // ── Lecture des données ──────────────────────────────────────────────────

    override suspend fun readPreview(path: String, sheetName: String, headerRow: Int): List<Map<String, String>> =
        withContext(Dispatchers.IO) { readRows(path, sheetName, maxDataRows = 5, headerRow = headerRow) }

    /**
     * Uses the same reader as readPreview but without a row cap. Int.MAX_VALUE is usable here
     * because readRows computes its bound in Long.
     */
    override suspend fun readAllRows(path: String, sheetName: String, headerRow: Int): List<Map<String, String>> =
        withContext(Dispatchers.IO) { readRows(path, sheetName, maxDataRows = Int.MAX_VALUE, headerRow = headerRow) }

    /**
     * Returns one map per non-empty data row, keyed by the header texts found on the zero-based
     * row headerRow. A CSV path ignores sheetName and headerRow and always takes its first line as
     * headers. Cells to the right of the last header cell are never read. When two columns share a
     * header text, the later column's value replaces the earlier one in the map.
     */
    private fun readRows(path: String, sheetName: String, maxDataRows: Int, headerRow: Int = 0): List<Map<String, String>> {
        if (path.endsWith(".csv", ignoreCase = true)) return readCsv(path, maxDataRows)
        // use closes the workbook on every exit path, including the early return when the header
        // row is missing.
        openWorkbook(path).use { wb ->
            val sheet = wb.getSheet(sheetName) ?: wb.getSheetAt(0)
            // An unknown sheet name falls back to the first sheet on the line above. A missing
            // header row yields an empty list rather than an error.
            val hRow  = sheet.getRow(headerRow) ?: return emptyList()
            // lastCellNum is one past the last cell index, so the range covers every header cell.
            // Empty header cells become "" and are dropped from each row map below.
            val headers = (0 until hRow.lastCellNum.toInt()).map { cellString(hRow.getCell(it)) }
            // Calcul en Long : headerRow + Int.MAX_VALUE déborderait en Int
            val lastRow = minOf(sheet.lastRowNum.toLong(), headerRow.toLong() + maxDataRows).toInt()
            // Example: headerRow 0 and maxDataRows 5 over 100 data rows give lastRow 5, so rows 1
            // to 5 are read. With only 3 rows, lastRowNum 3 is the bound. Missing or blank rows
            // inside that window are skipped rather than replaced, so a preview can hold fewer
            // than 5 rows.
            return (headerRow + 1..lastRow).mapNotNull { rowIdx ->
                val r = sheet.getRow(rowIdx) ?: return@mapNotNull null
                // Pairs each header with the cell under it by column index. The map keys are
                // therefore the raw header texts that suggestMapping and the mapping in
                // validateRows refer to.
                val map = headers.mapIndexed { i, header -> header to cellString(r.getCell(i)) }
                    .filter { it.first.isNotBlank() }
                    .toMap()
                // Drops a row whose kept cells are all blank, so validateRows rarely sees an
                // all-blank row from a spreadsheet.
                if (map.values.all { it.isBlank() }) null else map
            }
        }
    }

    /**
     * Reads the whole file into memory as UTF-8, the Kotlin default for readLines, before cutting
     * it down to maxDataRows lines.
     */
    private fun readCsv(path: String, maxDataRows: Int): List<Map<String, String>> {
        val lines = File(path).readLines()
        if (lines.isEmpty()) return emptyList()
        // The header line goes through the same splitter as the data lines. Each line picks its
        // separator on its own.
        val headers = parseCsvLine(lines[0])
        // take counts raw lines before blank ones are filtered out. A preview of 5 can therefore
        // return fewer maps when blank lines fall among the first 5.
        return lines.drop(1).take(maxDataRows).mapNotNull { line ->
            val values = parseCsvLine(line)
            // A short line pads its missing trailing fields with "". Fields past the last header
            // are dropped.
            val map = headers.mapIndexed { i, h -> h to (values.getOrNull(i) ?: "") }
                .filter { it.first.isNotBlank() }
                .toMap()
            // Applies the same all-blank rule as the spreadsheet reader.
            if (map.values.all { it.isBlank() }) null else map
        }
    }

    /**
     * Splits one line into trimmed fields. Double quotes only toggle quoted mode and are never
     * copied, so a quoted field keeps its inner separators but loses its quotes. Example:
     * Dupont;"12,50";Espèces gives Dupont, 12,50 and Espèces, while Dupont,12.50 gives Dupont and
     * 12.50.
     */
    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var quoted = false
        // Scans for a semicolon outside quotes, flipping quoted at each quote mark; any stops at
        // the first such semicolon. This flag alone decides whether commas separate fields on this
        // line.
        val semicolonSeparated = line.any { c -> if (c == '"') quoted = !quoted; c == ';' && !quoted }
        for (ch in line) {
            when {
                // A quote mark flips inQuotes and is dropped, so a doubled quote inside a field
                // adds nothing to it.
                ch == '"' -> inQuotes = !inQuotes
                // A line with an unquoted semicolon splits on semicolons only, so decimal commas
                // stay inside their field. Otherwise commas split fields.
                ch == ',' && !inQuotes && !semicolonSeparated -> { result.add(sb.toString().trim()); sb.clear() }
                // Semicolons split in both modes. On a comma-separated line none can sit outside
                // quotes, since one would have set semicolonSeparated.
                ch == ';' && !inQuotes -> { result.add(sb.toString().trim()); sb.clear() }
                else -> sb.append(ch)
            }
        }
        // The last field has no trailing separator, so it is added after the loop. An empty line
        // therefore yields one empty field, not an empty list.
        result.add(sb.toString().trim())
        return result
    }

    /** Affiche un nombre sans ".0" quand c'est un entier (0.0 → "0", 22.0 → "22", 22.5 → "22.5"). */
    private fun formatNumber(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

    /**
     * Lit la valeur d'une cellule de façon robuste selon son type réel.
     */
    private fun cellString(cell: org.apache.poi.ss.usermodel.Cell?): String {
        // A cell never created in the sheet reads as "", the same as BLANK and ERROR cells through
        // the else branch.
        if (cell == null) return ""
        return when (cell.cellType) {
            org.apache.poi.ss.usermodel.CellType.STRING -> cell.stringCellValue.trim()
            // Numbers without a date format go through formatNumber, so an integer cell 12 gives
            // "12" rather than "12.0". This keeps a cell holding 1 readable by parseBooleanField
            // and quantities readable by toIntOrNull in insertRow.
            org.apache.poi.ss.usermodel.CellType.NUMERIC ->
                if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell))
                    // Date-formatted numeric cells are rendered as dd/MM/yyyy, which parseDate
                    // reads back through its slash formats.
                    java.text.SimpleDateFormat("dd/MM/yyyy").format(cell.dateCellValue)
                else formatNumber(cell.numericCellValue)
            // Gives "true" or "false", which parseBooleanField reads as true and false
            // respectively.
            org.apache.poi.ss.usermodel.CellType.BOOLEAN -> cell.booleanCellValue.toString()
            // For a formula, POI's cached string result is tried first. Reading it from a numeric
            // result throws, so the numeric value is used instead, and "" when both fail. Unlike
            // the STRING branch, a string result is not trimmed.
            org.apache.poi.ss.usermodel.CellType.FORMULA -> runCatching { cell.stringCellValue }
                .getOrElse { runCatching { formatNumber(cell.numericCellValue) }.getOrDefault("") }
            else -> ""
        }
    }

    /**
     * Chooses the format by extension only: .xlsx opens as XSSF, and every other name, .xls or
     * not, opens as HSSF. On success the caller owns the returned workbook and must close it, as
     * readRows does with use.
     */
    internal fun openWorkbook(path: String): Workbook {
        val fis = java.io.FileInputStream(path)
        return try {
            when {
                path.endsWith(".xlsx", ignoreCase = true) -> XSSFWorkbook(fis)
                else                                      -> HSSFWorkbook(fis)
            }
        } catch (e: Exception) {
            // If building the workbook fails, the stream is closed before the exception
            // propagates, since no workbook exists to own it.
            fis.close()
            throw e
        }
    }

    // ── Mapping automatique ──────────────────────────────────────────────────

    /** Normalise un en-tête : minuscules, accents retirés, espaces et ponctuation supprimés.
     *  "Montant du don (€)" → "montantdudon". */
    private fun normalize(s: String): String {
        // NFD splits an accented letter into its base letter plus combining marks, which the regex
        // then removes: "é" becomes "e".
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
            .lowercase()
        // Runs after lowercase, so only ASCII letters and digits survive. Letters outside a-z,
        // such as Arabic script, are removed entirely.
        return n.replace(Regex("[^a-z0-9]"), "")
    }

    /**
     * Maps every header to a field name or "_ignore" through four tiers: an exact synonym, then
     * the longest synonym the header starts with, then the longest synonym of at least four
     * letters that contains or is contained in the header. Example: "Montant du don (€)" becomes
     * "montantdudon", which has no exact entry but starts with "montant", giving amount. "N°
     * téléphone" becomes "ntelephone", which starts with no key but contains "telephone", giving
     * phone.
     */
    override fun suggestMapping(headers: List<String>, type: ImportType): Map<String, String> {
        return headers.associateWith { header ->
            val norm = normalize(header)
            // "nom" seul → lastName pour les types où prénom et nom de famille sont séparés
            if (norm == "nom" && type in lastNameSplitTypes) return@associateWith "lastName"
            // Within a tier, maxByOrNull keeps the first of equally long keys. Because mapOf keeps
            // declaration order, the table's order decides ties.
            synonyms[norm]
                ?: synonyms.entries
                    .filter { norm.startsWith(it.key) }
                    .maxByOrNull { it.key.length }?.value
                ?: synonyms.entries
                    .filter { it.key.length >= 4 && (norm.contains(it.key) || it.key.contains(norm)) }
                    .maxByOrNull { it.key.length }?.value
                ?: "_ignore"
        }
    }

    // ── Validation ───────────────────────────────────────────────────────────

    override suspend fun validateRows(
        rawRows: List<Map<String, String>>,
        mapping: Map<String, String>,
        type: ImportType
    ): List<ImportRow> = withContext(Dispatchers.IO) {
        // A type missing from requiredFields gets no required-field check.
        val required = requiredFields[type] ?: emptyList()
        // Shared across the whole list, so each row is compared with the earlier rows of the same
        // call, not with records already in the repositories.
        val seenKeys = mutableSetOf<String>()

        rawRows.mapIndexed { index, raw ->
            val row = ImportRow(rowIndex = index + 2, rawValues = raw)

            // Applies the header-to-field mapping and keeps only non-blank values, so later checks
            // treat a missing key and a blank cell alike. When several headers map to the same
            // field, the one later in the mapping's iteration order wins.
            val mapped = mapping
                .filter { (_, f) -> f != "_ignore" }
                .mapNotNull { (excelH, mField) ->
                    val v = raw[excelH] ?: return@mapNotNull null
                    if (v.isNotBlank()) mField to v else null
                }
                .toMap()
            // Stored on the row for insertRow, which reads these values rather than the raw cells.
            row.mappedValues = mapped

            // Ligne totalement vide → ignorée silencieusement
            if (raw.values.all { it.isBlank() }) {
                // This test looks at the raw values. A row whose only non-blank cells sit under
                // ignored headers still goes on to the checks below.
                row.status = ImportRowStatus.IGNORED
                row.ignored = true
                return@mapIndexed row
            }

            // Vérifie la présence des champs obligatoires
            required.forEach { field ->
                if (mapped[field].isNullOrBlank())
                    // Errors accumulate rather than stop the row, so one row can collect several
                    // messages before its status is set at the end.
                    row.errors.add("Champ obligatoire manquant : $field")
            }

            when (type) {
                // Collections have no single amount: the coins, bills and card parts are summed,
                // and unreadable parts count as 0. A zero total marks the row ignored before any
                // date check. Example: coins "12,50" alone gives 12.5, so the row is kept.
                ImportType.COLLECTIONS -> {
                    val total = parseAmount(mapped, "amountCoins") +
                                parseAmount(mapped, "amountBills") +
                                parseAmount(mapped, "amountCard")
                    if (total == 0.0) { row.ignored = true; row.status = ImportRowStatus.IGNORED; return@mapIndexed row }
                }
                // Goods are kept when either price is readable and non-zero. When both are
                // missing, unreadable or zero, the row is marked ignored.
                ImportType.GOODS -> {
                    val u = parseDecimal(mapped["unitPrice"])
                    val t = parseDecimal(mapped["totalPrice"])
                    if ((u == null || u == 0.0) && (t == null || t == 0.0))
                        { row.ignored = true; row.status = ImportRowStatus.IGNORED; return@mapIndexed row }
                }
                // Donors carry no amount, so no amount check applies.
                ImportType.DONORS -> {}
                else -> {
                    // Montant absent → on ne plante pas, la ligne reçoit 0.0
                    mapped["amount"]?.let { v ->
                        val n = parseDecimal(v)
                        // "abc" strips to nothing and parses as null, and "-5" parses as -5.0.
                        // Both record an error, but the row still goes on through the date check.
                        when {
                            n == null || n < 0 -> row.errors.add("Montant invalide : \"$v\"")
                            // Zero, as "0" or "0,00", marks the row ignored and returns at once.
                            // This skips the date and duplicate checks, so such a row is ignored
                            // even if required fields were reported missing above.
                            n == 0.0 -> { row.ignored = true; row.status = ImportRowStatus.IGNORED; return@mapIndexed row }
                            else -> {}
                        }
                    }
                }
            }

            // Donors and cotisations skip date validation, and for cotisations insertRow falls
            // back to the import time when the date cannot be read. For other types, a present but
            // unreadable date is an error. A missing date is caught by the required-field check
            // only where the type requires one.
            when (type) {
                ImportType.DONORS, ImportType.COTISATIONS -> {}
                else -> mapped["date"]?.let { v ->
                    if (parseDate(v) == null) row.errors.add("Date invalide : \"$v\"")
                }
            }

            // Builds a key from five mapped fields joined by underscores, with blank fields as
            // empty text. Example: two rows with donorName "Ali", amount "50" and the same date
            // text get the same key, and the second row is marked DUPLICATE. Texts are compared as
            // written, so "50" and "50,00" differ.
            val dupKey = "${mapped["donorName"] ?: ""}_${mapped["firstName"] ?: ""}_${mapped["lastName"] ?: ""}_${mapped["amount"] ?: ""}_${mapped["date"] ?: ""}"
            // A row with none of the five fields has a key of four underscores. It is never
            // flagged, so such rows are never duplicates of each other.
            if (dupKey != "____" && seenKeys.contains(dupKey)) {
                // The first occurrence keeps its status. Only later rows become DUPLICATE, and
                // their key is not added again.
                row.status = ImportRowStatus.DUPLICATE
            } else {
                // Rows with errors also enter seenKeys, so a later identical row counts as a
                // duplicate of an erroneous one.
                seenKeys.add(dupKey)
            }

            // DUPLICATE takes precedence over ERROR: a duplicate row keeps its error messages but
            // not the ERROR status.
            if (row.errors.isNotEmpty() && row.status != ImportRowStatus.DUPLICATE) {
                row.status = ImportRowStatus.ERROR
            }

            row
        }
    }

    /**
     * Returns epoch milliseconds or null, and is used by validateRows, dateOf and extractYear. A
     * digit-only string counts as a millisecond timestamp only above the threshold; smaller
     * numbers fall through to the text formats. SimpleDateFormat reads from the start of the text
     * and ignores trailing characters, so "05/04/2024 10:30" is read by the first slash format and
     * its time is dropped. The result is midnight in the JVM's default time zone.
     */
    fun parseDate(s: String): Long? {
        // Timestamp Unix en millisecondes
        val asTimestamp = s.toLongOrNull()
        if (asTimestamp != null && asTimestamp > 946_684_800_000L) return asTimestamp  // > 2000-01-01
        for (fmt in dateParsers) {
            // runCatching turns a non-matching format's ParseException into null, so the loop
            // moves on to the next format.
            runCatching { fmt.parse(s)?.time }.getOrNull()?.let { return it }
        }
        // Null means no format matched. validateRows treats it as invalid, dateOf replaces it with
        // now, and extractYear moves on to its regex.
        return null
    }

    // ── Import ───────────────────────────────────────────────────────────────

    override suspend fun importRows(
        validRows: List<ImportRow>,
        type: ImportType,
        fileName: String
    ): ImportResult {
        // Drops rows with ERROR status or the ignored flag. DUPLICATE rows are not filtered here.
        val effectiveRows = validRows.filter { it.status != ImportRowStatus.ERROR && !it.ignored }
        // With nothing to import, no batch record is created.
        if (effectiveRows.isEmpty()) return ImportResult(0)

        // A blank file name is stored as "import".
        val sanitizedFileName = fileName.ifBlank { "import" }

        // rowCount is the number of rows attempted. It is set before any insert, so it can exceed
        // the successful count when rows fail.
        val batch = ImportBatch(
            importType = type.name,
            fileName = sanitizedFileName,
            importDate = System.currentTimeMillis(),
            rowCount = effectiveRows.size
        )
        // The generated id links every inserted record to this batch through batchRef. An id of 0
        // or less leaves the records unlinked.
        val batchId = batchRepo.insert(batch).toInt()

        var count = 0
        val failures = mutableListOf<String>()
        // Each row is inserted on its own. A failing row adds one message and the loop continues,
        // with no rollback of rows already written or of the batch record. count rises only after
        // insertRow returns, so it counts successes only.
        effectiveRows.forEach { row ->
            runCatching { insertRow(row, type, batchId); count++ }
                .onFailure { e ->
                    failures.add("Ligne ${row.rowIndex} : ${e.message ?: e::class.simpleName}")
                }
        }
        return ImportResult(count, failures)
    }

    /**
     * Maps insertRow's default batchId 0, or any other non-positive id, to null, so records are
     * stored without a batch link.
     */
    private fun batchRef(batchId: Int) = if (batchId > 0) batchId else null

    /**
     * Blank notes are stored as null, not as empty text.
     */
    private fun notesOf(m: Map<String, String>): String? =
        m["notes"]?.takeIf { it.isNotBlank() }

    /**
     * A missing date falls back to now for types that do not require one. An unreadable date is
     * normally stopped by validateRows, except for cotisations, whose date it does not check.
     */
    private fun dateOf(m: Map<String, String>, now: Long): Long =
        m["date"]?.let { parseDate(it) } ?: now

    /**
     * The recorded deposit date is the moment of import, not a date from the sheet. A false or
     * missing flag gives null.
     */
    private fun bankDepositedAt(m: Map<String, String>): Long? =
        if (parseBooleanField(m["bankDeposited"])) System.currentTimeMillis() else null

    /**
     * The comma becomes a decimal point and every other character outside digits, dots and the
     * minus sign is stripped. "1 250,50 €" gives 1250.5, and "-20" stays -20.0.
     */
    private fun parseDecimal(s: String?): Double? =
        s?.replace(",", ".")?.replace(Regex("[^0-9.-]"), "")?.toDoubleOrNull()

    /**
     * A missing or unreadable value counts as 0.0.
     */
    private fun parseAmount(m: Map<String, String>, key: String): Double =
        parseDecimal(m[key]) ?: 0.0

    /**
     * Writes one row into the repository for its type. Each branch reads the mapped field names,
     * uses fixed defaults such as "Import Excel" for missing names, and turns free text into enums
     * through the parse helpers below. Repository exceptions propagate to importRows, which
     * records them per row.
     */
    private suspend fun insertRow(row: ImportRow, type: ImportType, batchId: Int = 0) {
        val m   = row.mappedValues
        // Read once, so every fallback date in this row shares one timestamp. bankDepositedAt
        // reads the clock separately.
        val now = System.currentTimeMillis()
        val batchRef = batchRef(batchId)

        when (type) {

            // Finds or creates the donor before writing the donation, so a donation carries a
            // donor id unless it is anonymous.
            ImportType.DONATIONS -> {
                val firstName0 = m["firstName"]?.takeIf { it.isNotBlank() }
                val lastName0  = m["lastName"]?.takeIf  { it.isNotBlank() }
                val fullName   = m["donorName"]?.takeIf { it.isNotBlank() }
                // Anonymous only when all three name fields are absent. A row with just a first
                // name is treated as a named donor.
                val anonymous  = firstName0 == null && lastName0 == null && fullName == null

                val donorId: Int?
                val donorName: String
                // Anonymous rows get no donor record, the fixed name "Anonyme", and never a fiscal
                // receipt.
                if (anonymous) {
                    donorId   = null
                    donorName = "Anonyme"
                } else {
                    // A single full name is split at its first space. "Jean Paul Martin" gives
                    // first name "Jean" and last name "Paul Martin". A one-word name leaves the
                    // last name empty. With a separate first-name column, the name column, minus
                    // a leading first name, is the last name.
                    val firstName = firstName0
                        ?: fullName?.substringBefore(" ")
                        ?: ""
                    // A separate last-name column always wins. The name column is used only as a
                    // fallback.
                    val lastName  = lastName0
                        ?: firstName0?.let { fullName?.removePrefix("$it ") }
                        ?: fullName?.split(" ", limit = 2)?.getOrNull(1)
                        ?: ""
                    // search receives the combined name, and its results are then filtered to a
                    // case-insensitive match on both parts. So "jean MARTIN" reuses the donor Jean
                    // Martin. A donor stored as "Jean Paul" plus "Martin" does not match "Jean"
                    // plus "Paul Martin", even though both full names read the same.
                    val fullFound = "$firstName $lastName".trim()
                    val existing  = donorRepo.search(fullFound).firstOrNull {
                        it.firstName.equals(firstName, ignoreCase = true) &&
                                it.lastName.equals(lastName,   ignoreCase = true)
                    }
                    if (existing != null) {
                        donorId   = existing.id
                        // The existing donor's own displayName is stored on the donation, not the
                        // sheet's spelling.
                        donorName = existing.displayName
                    } else {
                        val newDonor = Donor(
                            firstName  = firstName,
                            lastName   = lastName,
                            address    = m["address"]?.takeIf { it.isNotBlank() },
                            postalCode = m["postalCode"]?.takeIf { it.isNotBlank() },
                            city       = m["city"]?.takeIf { it.isNotBlank() },
                            phone      = m["phone"]?.takeIf { it.isNotBlank() },
                            email      = m["email"]?.takeIf { it.isNotBlank() }
                        )
                        // The new donor takes only its name, address and contact fields from the
                        // row.
                        donorId   = donorRepo.insert(newDonor).toInt()
                        donorName = fullFound
                    }
                }

                val category       = parseDonationCategory(m["category"])
                // Forced to false for anonymous gifts, whatever the column says.
                val wantsFiscal    = !anonymous && parseBooleanField(m["wantsFiscalReceipt"])

                donationRepo.insert(Donation(
                    donorId           = donorId,
                    donorName         = donorName,
                    amount            = parseAmount(m, "amount"),
                    date              = dateOf(m, now),
                    paymentMethod     = parsePaymentMethod(m["paymentMethod"]),
                    category          = category,
                    isAnonymous       = anonymous,
                    wantsFiscalReceipt = wantsFiscal,
                    isForeignOrigin   = parseBooleanField(m["isForeignOrigin"]),
                    bankDepositDate   = bankDepositedAt(m),
                    importBatchId     = batchRef,
                    receivedBy        = m["receivedBy"]?.takeIf { it.isNotBlank() },
                    notes             = notesOf(m)
                ))
            }

            // The period keeps only a year: "2023" as written, a readable date as its year,
            // otherwise the first four-digit run, so "Exercice 2023-2024" gives "2023". With no
            // period column, the current calendar year is used.
            ImportType.COTISATIONS -> {
                cotisationRepo.insert(Cotisation(
                    firstName     = m["firstName"]?.takeIf { it.isNotBlank() } ?: "",
                    lastName      = m["lastName"]?.takeIf  { it.isNotBlank() } ?: "",
                    amount        = parseAmount(m, "amount"),
                    period        = extractYear(m["period"]) ?: java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).toString(),
                    paymentMethod = parsePaymentMethod(m["paymentMethod"]),
                    date          = dateOf(m, now),
                    bankDepositDate = bankDepositedAt(m),
                    importBatchId = batchRef,
                    notes         = notesOf(m)
                ))
            }

            // A donor already present with the same first and last name, ignoring case, is left
            // untouched. The row still counts as imported, but nothing is written or updated.
            ImportType.DONORS -> {
                val firstName = m["firstName"] ?: ""
                val lastName  = m["lastName"]  ?: ""
                val existing  = donorRepo.search("$firstName $lastName".trim()).firstOrNull {
                    it.firstName.equals(firstName, ignoreCase = true) &&
                            it.lastName.equals(lastName,   ignoreCase = true)
                }
                if (existing == null) {
                    donorRepo.insert(Donor(
                        firstName         = firstName,
                        lastName          = lastName,
                        company           = m["company"]?.takeIf { it.isNotBlank() },
                        address           = m["address"]?.takeIf { it.isNotBlank() },
                        postalCode        = m["postalCode"]?.takeIf { it.isNotBlank() },
                        city              = m["city"]?.takeIf { it.isNotBlank() },
                        phone             = m["phone"]?.takeIf { it.isNotBlank() },
                        email             = m["email"]?.takeIf { it.isNotBlank() },
                        donorType         = parseDonorType(m["donorType"]),
                        notes             = notesOf(m),
                        wantsFiscalReceipt= parseBooleanField(m["wantsFiscalReceipt"]),
                        importBatchId     = batchRef
                    ))
                }
            }

            // row.resolvedAllocations is passed to the repository unchanged, alongside the
            // expense. A missing label becomes "Import".
            ImportType.EXPENSES -> {
                expenseRepo.insert(GlobalExpense(
                    label         = m["label"]?.takeIf { it.isNotBlank() } ?: "Import",
                    supplier      = m["supplier"]?.takeIf { it.isNotBlank() },
                    amount        = parseAmount(m, "amount"),
                    date          = dateOf(m, now),
                    category      = parseExpenseCategory(m["category"]),
                    importBatchId = batchRef,
                    notes         = notesOf(m)
                ), allocations = row.resolvedAllocations)
            }

            // Name-like fields default to "Import Excel", and each money part defaults to 0.0.
            // validateRows has already ignored any row whose three parts sum to zero.
            ImportType.COLLECTIONS -> {
                collectionRepo.insert(MosqueeCollection(
                    eventName       = m["eventName"] ?.takeIf { it.isNotBlank() } ?: "Import Excel",
                    location        = m["location"]  ?.takeIf { it.isNotBlank() },
                    date            = dateOf(m, now),
                    responsible     = m["responsible"]?.takeIf { it.isNotBlank() } ?: "Import Excel",
                    amountCoins     = parseAmount(m, "amountCoins"),
                    amountBills     = parseAmount(m, "amountBills"),
                    amountCard      = parseAmount(m, "amountCard"),
                    validator1      = m["validator1"]?.takeIf { it.isNotBlank() } ?: "Import Excel",
                    validator2      = m["validator2"]?.takeIf { it.isNotBlank() } ?: "Import Excel",
                    bankDepositDate = bankDepositedAt(m),
                    importBatchId   = batchRef,
                    notes           = notesOf(m)
                ))
            }

            // The client's name comes from donorName, fed by headers such as "Client" or
            // "Acheteur". The first name comes from clientFirstName, which is trimmed and may stay
            // empty.
            ImportType.SERVICES -> {
                serviceRepo.insert(ServiceItem(
                    clientName      = m["donorName"]        ?.takeIf { it.isNotBlank() } ?: "Import Excel",
                    // L'Excel a une colonne "Prénom" liée au client → mappé sur clientFirstName
                    clientFirstName = m["clientFirstName"]?.trim() ?: "",
                    description     = m["label"]?.takeIf { it.isNotBlank() } ?: "",
                    amount          = parseAmount(m, "amount"),
                    serviceDate     = dateOf(m, now),
                    paymentMethod   = parsePaymentMethod(m["paymentMethod"]),
                    category        = parseServiceCategory(m["category"]),
                    bankDepositDate = bankDepositedAt(m),
                    importBatchId   = batchRef,
                    notes           = notesOf(m)
                ))
            }

            ImportType.GOODS -> {
                // Quantity must be a plain integer: "2,5" or "2.0" do not parse and count as 1. A
                // numeric cell holding 2 arrives as "2" through formatNumber.
                val qty       = m["quantity"]?.toIntOrNull() ?: 1
                val unitPrice = parseDecimal(m["unitPrice"])
                val totPrice  = parseDecimal(m["totalPrice"])
                // A given unit price wins; otherwise it is derived from the total. Example: total
                // 30 and quantity 3 give unit 10.0 and total 30.0. Unit 4 and quantity 2 store a
                // total of 8.0, whatever the total column says. A quantity of 0 or less with only
                // a total gives unit 0.0.
                val up        = unitPrice ?: if (totPrice != null && qty > 0) totPrice / qty else 0.0
                goodsRepo.insert(GoodsSale(
                    itemName      = m["label"]?.takeIf { it.isNotBlank() } ?: "Import Excel",
                    quantity      = qty,
                    unitPrice     = up,
                    totalAmount   = up * qty,
                    buyerName     = m["donorName"]?.takeIf { it.isNotBlank() },
                    date          = dateOf(m, now),
                    paymentMethod = parsePaymentMethod(m["paymentMethod"]),
                    importBatchId = batchRef,
                    notes         = notesOf(m)
                ))
            }

            // Direction is OUTGOING unless the text matches one of parseLoanDirection's incoming
            // keywords.
            ImportType.LOANS -> {
                // The due date is the start date plus 2 × 365 days. 2*365*24*3600 = 63 072 000
                // still fits in Int, and multiplying by 1000L moves the result to Long (63 072 000
                // 000 ms), so nothing overflows. Leap days are not counted.
                loanRepo.insert(Loan(
                    direction = parseLoanDirection(m["direction"]),
                    personName = m["donorName"]?.takeIf { it.isNotBlank() } ?: "Import Excel",
                    amount    = parseAmount(m, "amount"),
                    startDate = dateOf(m, now),
                    maxDueDate = dateOf(m, now) + 2 * 365 * 24 * 3600 * 1000L,  // +2 ans par défaut
                    notes     = notesOf(m),
                    importBatchId = batchRef
                ), allocations = row.resolvedAllocations)
            }

            // The category is guessed from text, and a missing date falls back to now.
            ImportType.REVENUS_DIVERS -> {
                revenusDiversRepo.insert(RevenuDivers(
                    amount        = parseAmount(m, "amount"),
                    category      = parseRevenuDiversCategory(m["category"]),
                    date          = dateOf(m, now),
                    importBatchId = batchRef,
                    notes         = notesOf(m)
                ))
            }

            // Uses the same find-or-create donor lookup as donations, but with no anonymous case,
            // so a pledge always gets a donor id. A newly created donor receives only its name and
            // address fields.
            ImportType.PLEDGES -> {
                val firstName = m["firstName"]?.takeIf { it.isNotBlank() } ?: ""
                val lastName  = m["lastName"]?.takeIf  { it.isNotBlank() } ?: ""
                val fullFound = "$firstName $lastName".trim()
                val existing  = donorRepo.search(fullFound).firstOrNull {
                    it.firstName.equals(firstName, ignoreCase = true) &&
                    it.lastName.equals(lastName,   ignoreCase = true)
                }
                val donorId: Int
                val donorName: String
                if (existing != null) {
                    donorId   = existing.id
                    donorName = existing.displayName
                } else {
                    val newDonor = Donor(
                        firstName  = firstName,
                        lastName   = lastName,
                        address    = m["address"]   ?.takeIf { it.isNotBlank() },
                        postalCode = m["postalCode"]?.takeIf { it.isNotBlank() },
                        city       = m["city"]      ?.takeIf { it.isNotBlank() }
                    )
                    donorId   = donorRepo.insert(newDonor).toInt()
                    donorName = fullFound
                }
                val cat = parseDonationCategory(m["category"])
                // The project label is kept only when the category text parses to PROJECT. For any
                // other category it is dropped, even if filled in.
                val projectLabel = if (cat == DonationCategory.PROJECT) m["projectLabel"]?.takeIf { it.isNotBlank() } else null
                pledgeRepo.insert(DonationPledge(
                    donorId       = donorId,
                    donorName     = donorName,
                    amount        = parseAmount(m, "amount"),
                    expectedDate  = dateOf(m, now),
                    category      = cat,
                    projectLabel  = projectLabel,
                    notes         = notesOf(m),
                    importBatchId = batchRef
                ))
            }
        }
    }

    // ── Parsers de constantes ────────────────────────────────────────────────

    private fun parsePaymentMethod(s: String?): PaymentMethod {
        // Keyword tests run in order on the normalized text, and the first match wins.
        // Unrecognized text, an empty cell included, is CASH. Example: "Virement bancaire" becomes
        // "virementbancaire", which contains "vir", giving TRANSFER; "Chèque" becomes "cheque",
        // giving CHECK.
        val n = normalize(s ?: "")
        return when {
            "vir" in n || "transfer" in n               -> PaymentMethod.TRANSFER
            "cheq" in n || "chek" in n                  -> PaymentMethod.CHECK
            "cb" in n || "tpe" in n || "carte" in n ||
                "card" in n                             -> PaymentMethod.CARD
            else                                        -> PaymentMethod.CASH
        }
    }

    /**
     * Order matters. The Fitr test comes before the plain zakat test, so "Zakat al-Fitr"
     * (normalized "zakatalfitr") gives ZAKAT_FITR, while "Zakat" alone gives ZAKAT_MAL. "Cours de
     * formation" matches "cours" first and becomes TEACHING, not INFORMATION. Unknown text is
     * GENERAL.
     */
    private fun parseDonationCategory(s: String?): DonationCategory {
        val n = normalize(s ?: "")
        return when {
            "zakat" in n && ("fitr" in n || "fitra" in n) -> DonationCategory.ZAKAT_FITR
            "zakat" in n                                   -> DonationCategory.ZAKAT_MAL
            "fidya" in n                                   -> DonationCategory.FIDYA
            "kaffa" in n                                   -> DonationCategory.KAFFARA
            "projet" in n || "project" in n                -> DonationCategory.PROJECT
            "natur" in n                                   -> DonationCategory.IN_KIND
            "mosquee" in n || "gestion" in n               -> DonationCategory.MOSQUE_MANAGEMENT
            "service" in n || "fidel" in n                 -> DonationCategory.SERVICES
            "enseign" in n || "cours" in n                 -> DonationCategory.TEACHING
            "partenair" in n                               -> DonationCategory.PARTNERSHIP
            "info" in n || "formation" in n                -> DonationCategory.INFORMATION
            else                                           -> DonationCategory.GENERAL
        }
    }

    /**
     * Example: "Prestations d'entretien" becomes "prestationsdentretien", which matches "entret"
     * before "presta" is tested, so it is MAINTENANCE rather than SUPPLIERS. Unknown text is
     * OTHER.
     */
    private fun parseExpenseCategory(s: String?): GlobalExpenseCategory {
        val n = normalize(s ?: "")
        return when {
            "admin" in n                                   -> GlobalExpenseCategory.ADMINISTRATIVE
            "entret" in n || "maint" in n                 -> GlobalExpenseCategory.MAINTENANCE
            "charge" in n || "fluid" in n ||
                "util" in n                               -> GlobalExpenseCategory.UTILITIES
            "educ" in n || "format" in n ||
                "enseign" in n                            -> GlobalExpenseCategory.EDUCATION
            "evenem" in n || "event" in n || "activ" in n -> GlobalExpenseCategory.EVENTS
            "fourni" in n || "presta" in n                -> GlobalExpenseCategory.SUPPLIERS
            else                                          -> GlobalExpenseCategory.OTHER
        }
    }

    /**
     * Only teaching, funeral and event keywords are recognized; anything else is OTHER.
     */
    private fun parseServiceCategory(s: String?): ServiceCategory {
        val n = normalize(s ?: "")
        return when {
            "cours" in n || "enseign" in n || "teach" in n -> ServiceCategory.TEACHING
            "pompe" in n || "funebre" in n ||
                "funer" in n || "mortuair" in n             -> ServiceCategory.FUNERAL
            "evenem" in n || "event" in n || "activ" in n  -> ServiceCategory.EVENTS
            else                                            -> ServiceCategory.OTHER
        }
    }

    /**
     * Text without an incoming keyword, blank included, is OUTGOING. Example: "Emprunt" gives
     * INCOMING, while "Prêt" (normalized "pret") gives OUTGOING.
     */
    private fun parseLoanDirection(s: String?): LoanDirection {
        val n = normalize(s ?: "")
        return if ("entrant" in n || "incoming" in n || "emprunt" in n || "recu" in n)
            LoanDirection.INCOMING
        else
            LoanDirection.OUTGOING
    }

    /**
     * && binds tighter than ||, so the government test means gouvern, or subvention, or aide
     * together with public, or etat. "Aide publique" gives AIDE_GOUVERNEMENTALE, while "Aide
     * familiale" falls to the next line and gives AIDE_AUTRE. Housing and employment are tested
     * first, so "Aide à l'emploi" gives AIDE_EMPLOI.
     */
    private fun parseRevenuDiversCategory(s: String?): RevenuDiversCategory {
        val n = normalize(s ?: "")
        return when {
            "location" in n || "logement" in n || "loyer" in n  -> RevenuDiversCategory.LOCATION
            "emploi" in n || "travail" in n || "insertion" in n -> RevenuDiversCategory.AIDE_EMPLOI
            "gouvern" in n || "subvention" in n ||
                "aide" in n && "public" in n || "etat" in n     -> RevenuDiversCategory.AIDE_GOUVERNEMENTALE
            "aide" in n                                         -> RevenuDiversCategory.AIDE_AUTRE
            "interet" in n || "bancaire" in n ||
                "banque" in n                                   -> RevenuDiversCategory.REVENUS_BANCAIRES
            else                                                -> RevenuDiversCategory.AUTRE
        }
    }

    /**
     * Returns null only for a missing or blank value. Otherwise it tries a bare four-digit year,
     * then the year of a readable date, then the first four-digit run. Failing all three it
     * returns the trimmed text itself, so a period like "T1" is stored as written.
     */
    private fun extractYear(s: String?): String? {
        if (s.isNullOrBlank()) return null
        val trimmed = s.trim()
        if (trimmed.matches(Regex("^\\d{4}$"))) return trimmed
        parseDate(trimmed)?.let { return java.util.Calendar.getInstance().apply { timeInMillis = it }.get(java.util.Calendar.YEAR).toString() }
        Regex("(\\d{4})").find(s)?.groupValues?.get(1)?.let { return it }
        return trimmed
    }

    /**
     * True for "1" or for text that contains oui, yes, true or vrai after normalizing. "Oui" and
     * "TRUE" are true; "X", "non", blank and "1.0" (normalized to "10") are false. Numeric cells
     * holding 1 arrive as "1" through formatNumber.
     */
    private fun parseBooleanField(s: String?): Boolean {
        val n = normalize(s ?: "")
        return n == "1" || "oui" in n || "yes" in n || "true" in n || "vrai" in n
    }

    /**
     * Unmatched text, blank included, is OCCASIONAL. "Régulier" becomes "regulier", giving
     * REGULAR; "Nouveau" gives NEW.
     */
    private fun parseDonorType(s: String?): DonorType {
        val n = normalize(s ?: "")
        return when {
            "reg" in n || "fidel" in n || "hab" in n -> DonorType.REGULAR
            "nouv" in n || "new" in n                -> DonorType.NEW
            "anon" in n                              -> DonorType.ANONYMOUS
            else                                     -> DonorType.OCCASIONAL
        }
    }

    // ── Pickers ──────────────────────────────────────────────────────────────

    private suspend fun pickFileDialog(): String? = PickFileWorker().run()
    /**
     * Both dialogs are handed to workers and return their result unchanged. pickFile and
     * pickFolder choose the dispatcher each one runs on.
     */
    private suspend fun pickFolderDialog(): String? = PickFolderWorker().run()

    // ── Parsing feuilles ─────────────────────────────────────────────────────
    private suspend fun parseSheetInfos(path: String): List<SheetInfo> = ParseSheetsWorker(path, this).run()
}
