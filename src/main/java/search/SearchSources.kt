/*
 * Builds the list of search sources that the global search runs, one per kind of record, each
 * tying a screen and an app category to a bucketed search (hits grouped by matched field) and a
 * flat search. Most sources come from buildSource, whose lambdas call the repository again on
 * every query and hand the items, the query, an id getter, a summary builder and labelled field
 * extractors to searchBuckets or searchFlat. Cash registers use their own pair of functions
 * because hits can be either a register or a movement stored under a register. The composable
 * reads the strings and injects the repositories, then builds the list once per strings value.
 */
package search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import i18n.AppStrings
import i18n.LocalStrings
import model.AppCategory
import model.BankAccount
import model.Benevolat
import model.CashMovement
import model.CashRegister
import model.Cotisation
import model.Donation
import model.DonationPledge
import model.Donor
import model.GlobalExpense
import model.GoodsSale
import model.Immobilisation
import model.Invoice
import model.JournalEntry
import model.Loan
import model.MosqueeCollection
import model.RevenuDivers
import model.ServiceItem
import model.Subvention
import org.koin.compose.koinInject
import repository.AccountingRepository
import repository.BankAccountRepository
import repository.BenevolatRepository
import repository.CashRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImmobilisationRepository
import repository.InvoiceRepository
import repository.LoanRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SubventionRepository
import ui.component.SearchBucket
import ui.component.SearchField
import ui.component.SearchResult
import ui.component.formatAmount
import ui.component.formatDate
import ui.component.searchBuckets
import ui.component.searchFlat
import unnamed.Screen

/** Source générique : recharge les éléments à chaque recherche puis filtre sur les champs donnés. */
private fun <T> buildSource(
    screen: Screen,
    category: AppCategory,
    categoryLabel: String,
    fetch: suspend () -> List<T>,
    idOf: (T) -> Int,
    summaryOf: (T) -> String,
    fields: List<SearchField<T>>,
) = SearchSource(
    screen         = screen,
    category       = category,
    categoryLabel  = categoryLabel,
    bucketedSearch = { q -> searchBuckets(fetch(), q, idOf, summaryOf, fields) },
    flatSearch     = { q -> searchFlat(fetch(), q, idOf, summaryOf, fields) }
)

// ── Composable ────────────────────────────────────────────────────────────────

@Composable
fun rememberSearchSources(): List<SearchSource> {
    // The strings object supplies every category label and field label below, and it is also the
    // only key of the remember call, so a change of strings rebuilds the whole list with the new
    // labels.
    val s               = LocalStrings.current
    // Repositories are only captured by the fetch lambdas. Nothing is read from them during
    // composition; every read happens when a search actually runs.
    val donationRepo    = koinInject<DonationRepository>()
    val collectionRepo  = koinInject<CollectionRepository>()
    val cotisationRepo  = koinInject<CotisationRepository>()
    val serviceRepo      = koinInject<ServiceRepository>()
    val goodsRepo        = koinInject<GoodsSaleRepository>()
    val revenusDiversRepo = koinInject<RevenusDiversRepository>()
    val pledgeRepo        = koinInject<PledgeRepository>()
    val donorRepo         = koinInject<DonorRepository>()
    val expenseRepo     = koinInject<GlobalExpenseRepository>()
    val loanRepo        = koinInject<LoanRepository>()
    val cashRepo        = koinInject<CashRepository>()
    val immobRepo       = koinInject<ImmobilisationRepository>()
    val benevRepo       = koinInject<repository.BenevolatRepository>()
    val subvRepo        = koinInject<repository.SubventionRepository>()
    val bankAccountRepo = koinInject<repository.BankAccountRepository>()
    val invoiceRepo     = koinInject<repository.InvoiceRepository>()
    val journalRepo     = koinInject<repository.AccountingRepository>()

    // Because only s is a key, the lambdas keep the repository instances injected when the list
    // was last built. A repository resolved differently on a later composition is not picked up
    // until s changes.
    return remember(s) {
        // Sources appear in this order, with the cash source appended last. Two extractors build
        // derived text. The service client name gets a first name in front only when the first
        // name is not blank, so first name "X" and name "Y" give "X Y", while a blank first name
        // gives just "Y". The donor address joins the non-null address, postal code and city with
        // spaces and turns a blank result into null.
        listOf(
            buildSource<Donation>(
                screen        = Screen.Donations,
                category      = AppCategory.DONATIONS,
                categoryLabel = s.donations,
                fetch         = { donationRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.donorName} — ${formatAmount(it.amount)} — ${formatDate(it.date)}" },
                fields        = listOf(
                    SearchField(s.donor,        { it.donorName }),
                    SearchField(s.category, { it.category.label }),
                    SearchField(s.projectPrefix,    { it.projectLabel }),
                    SearchField(s.receivedBy,   { it.receivedBy }),
                    SearchField(s.notes,        { it.notes }),
                )
            ),
            buildSource<MosqueeCollection>(
                screen        = Screen.Collections,
                category      = AppCategory.COLLECTIONS,
                categoryLabel = s.collections,
                fetch         = { collectionRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.eventName} — ${formatAmount(it.total)} — ${formatDate(it.date)}" },
                fields        = listOf(
                    SearchField(s.eventName,        { it.eventName }),
                    SearchField(s.location,         { it.location }),
                    SearchField(s.responsible,  { it.responsible }),
                    SearchField(s.category,    { it.category.label }),
                    SearchField(s.validator1,    { it.validator1 }),
                    SearchField(s.validator2,    { it.validator2 }),
                    SearchField(s.notes,         { it.notes }),
                )
            ),
            buildSource<Cotisation>(
                screen        = Screen.Cotisations,
                category      = AppCategory.COTISATIONS,
                categoryLabel = s.cotisationsTitle,
                fetch         = { cotisationRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.memberName} — ${formatAmount(it.amount)} — ${it.period}" },
                fields        = listOf(
                    SearchField(s.memberName, { it.memberName }),
                    SearchField(s.category, { it.category.label }),
                    SearchField(s.notes,       { it.notes }),
                )
            ),
            buildSource<ServiceItem>(
                screen        = Screen.Services,
                category      = AppCategory.SERVICES,
                categoryLabel = s.servicesTitle,
                fetch         = { serviceRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${if (it.clientFirstName.isBlank()) it.clientName else "${it.clientFirstName} ${it.clientName}"} — ${formatAmount(it.amount)}" },
                fields        = listOf(
                    SearchField(s.clientName, { if (it.clientFirstName.isBlank()) it.clientName else "${it.clientFirstName} ${it.clientName}" }),
                    SearchField(s.description,   { it.description }),
                    SearchField(s.category,     { it.category.label }),
                    SearchField(s.notes,           { it.notes }),
                )
            ),
            buildSource<GoodsSale>(
                screen        = Screen.Goods,
                category      = AppCategory.GOODS,
                categoryLabel = s.goodsTitle,
                fetch         = { goodsRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.itemName} — ${formatAmount(it.totalAmount)} — ${formatDate(it.date)}" },
                fields        = listOf(
                    SearchField(s.itemName,   { it.itemName }),
                    SearchField(s.buyerPrefix, { it.buyerName }),
                    SearchField(s.notes,      { it.notes }),
                )
            ),
            buildSource<RevenuDivers>(
                screen        = Screen.RevenusDivers,
                category      = AppCategory.REVENUS_DIVERS,
                categoryLabel = s.revenusDiversTitle,
                fetch         = { revenusDiversRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.category.label} — ${formatAmount(it.amount)} — ${formatDate(it.date)}" },
                fields        = listOf(
                    SearchField(s.category, { it.category.label }),
                    SearchField(s.notes,       { it.notes }),
                )
            ),
            buildSource<DonationPledge>(
                screen        = Screen.Pledges,
                category      = AppCategory.PLEDGES,
                categoryLabel = s.pledgesTitle,
                fetch         = { pledgeRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.donorName} — ${formatAmount(it.amount)} — ${formatDate(it.expectedDate)}" },
                fields        = listOf(
                    SearchField(s.donor,        { it.donorName }),
                    SearchField(s.category, { it.category.label }),
                    SearchField(s.projectPrefix,    { it.projectLabel }),
                    SearchField(s.notes,        { it.notes }),
                )
            ),
            buildSource<Donor>(
                screen        = Screen.Donors,
                category      = AppCategory.DONATIONS,
                categoryLabel = s.donors,
                fetch         = { donorRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { it.displayName },
                fields        = listOf(
                    SearchField(s.donor,   { it.displayName }),
                    SearchField(s.company, { it.company }),
                    SearchField(s.email,   { it.email }),
                    SearchField(s.phone,   { it.phone }),
                    SearchField(s.address, { listOfNotNull(it.address, it.postalCode, it.city).joinToString(" ").takeIf(String::isNotBlank) }),
                    SearchField(s.notes,   { it.notes }),
                )
            ),
            buildSource<GlobalExpense>(
                screen        = Screen.Expenses,
                category      = AppCategory.EXPENSES,
                categoryLabel = s.globalExpenses,
                fetch         = { expenseRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.label} — ${formatAmount(it.amount)} — ${formatDate(it.date)}" },
                fields        = listOf(
                    SearchField(s.label,    { it.label }),
                    SearchField(s.supplier,    { it.supplier }),
                    SearchField(s.category, { it.category.label }),
                    SearchField(s.notes,        { it.notes }),
                )
            ),
            buildSource<Immobilisation>(
                screen        = Screen.Immobilisations,
                category      = AppCategory.IMMOBILISATIONS,
                categoryLabel = s.immobilisations,
                fetch         = { immobRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.label} — ${formatAmount(it.amount)} — ${formatDate(it.acquisitionDate)}" },
                fields        = listOf(
                    SearchField(s.label, { it.label }),
                    SearchField(s.notes,    { it.notes }),
                )
            ),
            buildSource<Benevolat>(
                screen        = Screen.Benevolat,
                category      = AppCategory.BENEVOLAT,
                categoryLabel = s.benevolatTitle,
                fetch         = { benevRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.description} — ${formatDate(it.date)}" },
                fields        = listOf(
                    SearchField(s.description, { it.description }),
                    SearchField(s.notes,       { it.notes }),
                )
            ),
            buildSource<Subvention>(
                screen        = Screen.Subventions,
                category      = AppCategory.SUBVENTIONS,
                categoryLabel = s.subventionsTitle,
                fetch         = { subvRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.financeur} — ${formatAmount(it.montantTotal)}" },
                fields        = listOf(
                    SearchField(s.funderField, { it.financeur }),
                    SearchField(s.notes,       { it.notes }),
                )
            ),
            buildSource<BankAccount>(
                screen        = Screen.BankAccounts,
                category      = AppCategory.BANK_ACCOUNTS,
                categoryLabel = s.bankAccountsTitle,
                fetch         = { bankAccountRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { it.name },
                fields        = listOf(
                    SearchField(s.bankAccountNameField, { it.name }),
                    SearchField(s.pcgNumberLabel,       { it.pcgNumber }),
                    SearchField(s.notes,                { it.notes }),
                )
            ),
            buildSource<Invoice>(
                screen        = Screen.Invoices,
                category      = AppCategory.INVOICES,
                categoryLabel = s.invoicesTitle,
                fetch         = { invoiceRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.label} — ${formatAmount(it.amount)} — ${formatDate(it.date)}" },
                fields        = listOf(
                    SearchField(s.label,    { it.label }),
                    SearchField(s.supplier, { it.supplier }),
                )
            ),
            buildSource<Loan>(
                screen        = Screen.Loans,
                category      = AppCategory.LOANS,
                categoryLabel = s.loansTitle,
                fetch         = { loanRepo.getAll() },
                idOf          = { it.id },
                summaryOf     = { "${it.personName} — ${formatAmount(it.amount)}" },
                fields        = listOf(
                    SearchField(s.personName, { it.personName }),
                    SearchField(s.notes,      { it.notes }),
                )
            ),
            buildSource<JournalEntry>(
                screen        = Screen.Journal,
                category      = AppCategory.ACCOUNTING,
                categoryLabel = s.journalTitle,
                fetch         = { journalRepo.getEntries() },
                idOf          = { it.id },
                summaryOf     = { "${it.label} — ${formatDate(it.date)} (${it.journalCode})" },
                fields        = listOf(
                    SearchField(s.label,          { it.label }),
                    SearchField(s.pieceRefLabel, { it.pieceRef }),
                    SearchField(s.journalCodeLabel,  { it.journalCode }),
                )
            ),
            cashSearchSource(s, cashRepo)
        )
    }
}

/**
 * Builds the cash source by hand instead of through buildSource, since one query can hit two
 * record types. The strings object is captured so that the bucketed search can label its buckets;
 * the flat search needs no labels.
 */
private fun cashSearchSource(s: AppStrings, cashRepo: CashRepository) = SearchSource(
    screen        = Screen.CashRegisters,
    category      = AppCategory.CASH,
    categoryLabel = s.cashRegisters,
    bucketedSearch = { query -> cashSearchBucketed(s, cashRepo, query) },
    flatSearch    = { query -> cashSearchFlat(cashRepo, query) }
)

/** Charge les caisses puis leurs mouvements, un appel par caisse (résultat aplati). */
private suspend fun cashRegistersAndMovements(
    cashRepo: CashRepository
): Pair<List<CashRegister>, List<Pair<CashRegister, CashMovement>>> {
    // Registers are loaded first because movements can only be fetched per register id.
    val registers = cashRepo.getAllRegisters()
    // Makes one getMovements call per register, in sequence, so each cash search loads every
    // movement of every register. The number of calls grows with the number of registers. Each
    // movement is paired with its register so that results can show the register's poleName and
    // carry its id. A register without movements adds nothing here, but it can still match on its
    // own poleName.
    val movements = registers.flatMap { reg -> cashRepo.getMovements(reg.id).map { reg to it } }
    // Both lists come back together so that callers make a single pass over the repository per
    // query.
    return registers to movements
}

/**
 * Groups cash hits by the field that matched: register name first, then movement label, supplier
 * and notes, and each group becomes its own SearchBucket.
 */
private suspend fun cashSearchBucketed(
    s: AppStrings, cashRepo: CashRepository, query: String
): List<SearchBucket> {
    // Queries shorter than two characters after trimming return an empty list before any
    // repository call. For example, "a " trims to "a" and returns at once, while " ab " trims to
    // "ab" and goes on to a full load.
    if (query.trim().length < 2) return emptyList()
    // The trimmed text is what gets matched, so surrounding spaces typed by the user never block a
    // hit. Every comparison below is a case-insensitive substring test.
    val q = query.trim()
    // The data is reloaded on every call. Nothing is cached between queries, so results reflect
    // the repository at the moment of the search.
    val (registers, movements) = cashRegistersAndMovements(cashRepo)
    // The order in which buckets are appended here is the order they are returned in.
    val buckets = mutableListOf<SearchBucket>()

    // Registers whose poleName contains the query form one bucket labelled with the pole-name
    // string. Their results carry only the register id and its name, with no third argument. If no
    // register matches, the bucket is left out rather than added empty.
    registers.filter { it.poleName.contains(q, ignoreCase = true) }
        .takeIf { it.isNotEmpty() }
        ?.let { buckets += SearchBucket(s.poleName, it.map { r -> SearchResult(r.id, r.poleName) }) }

    // One bucket per movement field, in the order label, supplier, notes. Supplier and notes can
    // be null, and the == true test counts null as no match. The same movement can land in several
    // buckets. For example, label "Loyer" with notes "loyer mars" and query "loy" shows the
    // movement under both label and notes. Each movement result passes the owning register's id as
    // its third argument. Fields with no hits add no bucket.
    listOf(
        s.label    to { m: CashMovement -> m.label },
        s.supplier to { m: CashMovement -> m.supplier },
        s.notes    to { m: CashMovement -> m.notes }
    ).forEach { (label, extractor) ->
        movements.filter { (_, m) -> extractor(m)?.contains(q, ignoreCase = true) == true }
            .takeIf { it.isNotEmpty() }
            ?.let { buckets += SearchBucket(label, it.map { (reg, m) ->
                SearchResult(m.id, "${m.label} — ${formatAmount(m.amount)} — ${reg.poleName}", reg.id)
            }) }
    }

    // The list is empty when neither registers nor any movement field matched.
    return buckets
}

/**
 * Same length rule, trimming and data load as the bucketed version, but it returns one flat list
 * with no field grouping.
 */
private suspend fun cashSearchFlat(cashRepo: CashRepository, query: String): List<SearchResult> {
    if (query.trim().length < 2) return emptyList()
    val q = query.trim()
    val (registers, movements) = cashRegistersAndMovements(cashRepo)
    // Register hits are matched on poleName only and carry just the id and name, as in the
    // bucketed version.
    val regResults = registers
        .filter { it.poleName.contains(q, ignoreCase = true) }
        .map { SearchResult(it.id, it.poleName) }
    // The fields are joined with ||, so a movement appears at most once even when several fields
    // match. That is unlike the bucketed search, where the "loy" example above yields two entries.
    // Label is tested directly, while supplier and notes go through a null-safe test that treats
    // null as no match. Each result is built exactly like a bucketed movement result, with the
    // register id as third argument.
    val movResults = movements
        .filter { (_, m) ->
            m.label.contains(q, ignoreCase = true) ||
            m.supplier?.contains(q, ignoreCase = true) == true ||
            m.notes?.contains(q, ignoreCase = true) == true
        }
        .map { (reg, m) -> SearchResult(m.id, "${m.label} — ${formatAmount(m.amount)} — ${reg.poleName}", reg.id) }
    // Register results come before movement results. No deduplication is done across the two
    // lists, so a register id and a movement id can both appear even when the numbers are equal.
    return regResults + movResults
}
