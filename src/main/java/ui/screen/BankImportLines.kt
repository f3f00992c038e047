package ui.screen

import bank.BankLineSuggestionEngine
import java.util.Calendar
import kotlin.math.abs
import model.BankLabelMapping
import model.Cotisation
import model.Donation
import model.DonationCategory
import model.GlobalExpense
import model.GoodsSale
import model.Immobilisation
import model.LineAction
import model.Loan
import model.LoanDirection
import model.LoanRepayment
import model.MosqueeCollection
import model.PaymentMethod
import model.RevenuDivers
import model.ServiceItem
import model.Subvention
import model.SubventionTranche
import repository.AccountingRepository
import repository.AttachmentRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImmobilisationRepository
import repository.LoanRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SubventionRepository

/** Actions whose choices are remembered for the next statement line with the same label. */
internal val LEARNABLE_ACTIONS: Set<LineAction> = setOf(
    LineAction.CREATE_DONATION, LineAction.CREATE_COTISATION, LineAction.CREATE_SERVICE,
    LineAction.CREATE_GOODS, LineAction.CREATE_REVENUS_DIVERS, LineAction.CREATE_COLLECTION,
    LineAction.CREATE_EXPENSE,
)

/** What the row's choices teach for later statements: its label, amount, action and chosen fields. */
internal fun learnedMappingFor(row: LineRowState): BankLabelMapping = BankLabelMapping(
    normalizedLabel = BankLineSuggestionEngine.normalize(row.tx.label),
    amount = row.tx.amount,
    action = row.action.name,
    donationCategory = row.donationCategory.takeIf { row.action == LineAction.CREATE_DONATION },
    expenseCategory = row.expenseCategory.takeIf { row.action == LineAction.CREATE_EXPENSE },
    revenuDiversCategory = row.revenuDiversCategory.takeIf { row.action == LineAction.CREATE_REVENUS_DIVERS },
    donorId = row.donorId,
    text1 = row.text1.ifBlank { null },
    text2 = row.text2.ifBlank { null },
    projectLabel = row.projectLabel.ifBlank { null },
    isAnonymous = row.isAnonymous,
    lastUsedAt = System.currentTimeMillis(),
    lastTransactionDate = row.tx.date,
)

/**
 * Records what one statement line stands for and returns the (sourceType, sourceId) of the record it
 * belongs to, or null when nothing is recorded. A created record carries [batchId] and is already
 * deposited on the statement date; a linked one is marked deposited on that date.
 */
internal suspend fun processLine(
    row: LineRowState,
    batchId: Int,
    donationRepo: DonationRepository,
    cotisationRepo: CotisationRepository,
    serviceRepo: ServiceRepository,
    goodsSaleRepo: GoodsSaleRepository,
    revenusDiversRepo: RevenusDiversRepository,
    expenseRepo: GlobalExpenseRepository,
    loanRepo: LoanRepository,
    immobilisationRepo: ImmobilisationRepository,
    subventionRepo: SubventionRepository,
    collectionRepo: CollectionRepository,
    attachmentRepo: AttachmentRepository,
): Pair<String, Int>? {
    val date = row.tx.date
    val amount = row.amountInput.replace(',', '.').toDoubleOrNull() ?: abs(row.tx.amount)
    fun linked(): Int = requireNotNull(row.linkedId) { "aucun enregistrement sélectionné" }
    val result: Pair<String, Int>? = when (row.action) {
        LineAction.CREATE_DONATION -> "DONATION" to donationRepo.insert(Donation(
            donorId = row.donorId, donorName = row.text1.ifBlank { "Anonyme" }, amount = amount, date = date,
            paymentMethod = PaymentMethod.TRANSFER, category = row.donationCategory, isAnonymous = row.isAnonymous,
            projectLabel = row.projectLabel.ifBlank { null }.takeIf { row.donationCategory == DonationCategory.PROJECT },
            bankDepositDate = date, importBatchId = batchId, notes = row.tx.label,
        ))
        LineAction.CREATE_COTISATION -> "COTISATION" to cotisationRepo.insert(Cotisation(
            firstName = row.text1, lastName = row.text2, amount = amount,
            period = Calendar.getInstance().apply { timeInMillis = date }.get(Calendar.YEAR).toString(),
            paymentMethod = PaymentMethod.TRANSFER, date = date, bankDepositDate = date, importBatchId = batchId,
        ))
        LineAction.CREATE_SERVICE -> "SERVICE" to serviceRepo.insert(ServiceItem(
            clientName = row.text1, clientFirstName = row.text2, description = row.tx.label, amount = amount,
            serviceDate = date, paymentMethod = PaymentMethod.TRANSFER, bankDepositDate = date, importBatchId = batchId,
        ))
        LineAction.CREATE_GOODS -> {
            val quantity = row.quantityInput.toIntOrNull()?.takeIf { it > 0 } ?: 1
            "GOODS_SALE" to goodsSaleRepo.insert(GoodsSale(
                itemName = row.text1.ifBlank { row.tx.label }, quantity = quantity, unitPrice = amount / quantity,
                totalAmount = amount, buyerName = row.text2.ifBlank { null }, date = date,
                paymentMethod = PaymentMethod.TRANSFER, bankDepositDate = date, importBatchId = batchId,
            ))
        }
        LineAction.CREATE_REVENUS_DIVERS -> "REVENU_DIVERS" to revenusDiversRepo.insert(RevenuDivers(
            amount = amount, category = row.revenuDiversCategory, date = date, paymentMethod = PaymentMethod.TRANSFER,
            bankDepositDate = date, importBatchId = batchId, notes = row.text1.ifBlank { row.tx.label },
        ))
        LineAction.CREATE_COLLECTION -> "COLLECTION" to collectionRepo.insert(MosqueeCollection(
            eventName = row.text1.ifBlank { row.tx.label }, date = date, amountCard = amount,
            validator1 = row.validator1.ifBlank { null }, validator2 = row.validator2.ifBlank { null },
            bankDepositDate = date, importBatchId = batchId,
        ))
        LineAction.CREATE_LOAN_IN, LineAction.CREATE_LOAN_OUT -> {
            val incoming = row.action == LineAction.CREATE_LOAN_IN
            val years = row.durationYearsInput.toIntOrNull() ?: 1
            val loan = Loan(
                direction = if (incoming) LoanDirection.INCOMING else LoanDirection.OUTGOING,
                personName = row.text1, isOrganization = row.isOrganization, amount = amount, startDate = date,
                maxDueDate = Calendar.getInstance().apply { timeInMillis = date; add(Calendar.YEAR, years) }.timeInMillis,
                importBatchId = batchId,
            )
            (if (incoming) "LOAN_IN" else "LOAN_OUT") to loanRepo.insert(loan, if (incoming) emptyList() else row.loanAllocations)
        }
        LineAction.CREATE_LOAN_REPAY_OUT, LineAction.CREATE_LOAN_REPAY_IN -> "LOAN_REPAY" to loanRepo.insertRepayment(LoanRepayment(
            loanId = linked(), amount = amount, date = date, notes = row.tx.label,
            virtualAccountId = row.virtualAccountId, importBatchId = batchId,
        ))
        LineAction.CREATE_SUBVENTION_TRANCHE -> {
            // Without a chosen grant, the tranche opens a new one for the funder typed on the row.
            val subventionId = row.linkedId ?: subventionRepo.insert(Subvention(
                financeur = row.text1.ifBlank { row.tx.label },
                montantTotal = row.subventionTotalInput.replace(',', '.').toDoubleOrNull() ?: amount, dateDebut = date,
            ))
            "SUBVENTION" to subventionRepo.addTranche(SubventionTranche(
                subventionId = subventionId, date = date, montant = amount,
                virtualAccountId = requireNotNull(row.virtualAccountId) { "aucun compte sélectionné" }, notes = row.tx.label,
            ))
        }
        LineAction.CREATE_EXPENSE -> "GLOBAL_EXPENSE" to expenseRepo.insert(GlobalExpense(
            label = row.text1.ifBlank { row.tx.label }, supplier = row.text2.ifBlank { null }, amount = amount,
            date = date, category = row.expenseCategory, importBatchId = batchId,
        ), row.expenseAllocations, paidNow = true)
        LineAction.CREATE_IMMOBILISATION -> "IMMOBILISATION" to immobilisationRepo.insert(Immobilisation(
            label = row.text1.ifBlank { row.tx.label }, amount = amount, acquisitionDate = date,
            dureeAnnees = row.durationYearsInput.toIntOrNull() ?: 1, importBatchId = batchId,
        ), row.immoAllocations, paidNow = true)
        LineAction.CREATE_IMMOBILISATION_DISPOSAL -> {
            immobilisationRepo.dispose(linked(), date, amount, row.virtualAccountId, batchId)
            "IMMOBILISATION_CESSION" to linked()
        }
        LineAction.LINK_DONATION -> { donationRepo.markDeposited(linked(), date); "DONATION" to linked() }
        LineAction.LINK_COTISATION -> { cotisationRepo.markDeposited(linked(), date); "COTISATION" to linked() }
        LineAction.LINK_SERVICE -> { serviceRepo.markDeposited(linked(), date); "SERVICE" to linked() }
        LineAction.LINK_GOODS -> { goodsSaleRepo.markDeposited(linked(), date); "GOODS_SALE" to linked() }
        LineAction.LINK_REVENUS_DIVERS -> { revenusDiversRepo.markDeposited(linked(), date); "REVENU_DIVERS" to linked() }
        LineAction.LINK_EXPENSE -> "GLOBAL_EXPENSE" to linked()
        LineAction.LINK_COLLECTION_CB -> "COLLECTION" to linked()
        LineAction.LINK_LOAN_OUT -> "LOAN_OUT" to linked()
        LineAction.LINK_LOAN_IN -> "LOAN_IN" to linked()
        LineAction.LINK_LOAN_REPAY_OUT, LineAction.LINK_LOAN_REPAY_IN -> "LOAN_REPAY" to linked()
        LineAction.LINK_IMMOBILISATION -> "IMMOBILISATION" to linked()
        LineAction.LINK_IMMOBILISATION_DISPOSAL -> "IMMOBILISATION_CESSION" to linked()
        LineAction.IGNORE -> null
    }
    // A receipt picked on the row is attached to the record it created or linked.
    val path = row.pendingAttachmentPath
    if (result != null && path != null) attachmentRepo.insert(result.first, result.second, path)
    return result
}

/**
 * Ids of the not yet pointed bank-side (class 5) journal lines written for a source. Expenses and
 * immobilisations reach the bank through their payments, each with its own piece.
 */
internal suspend fun resolvePointableLineIds(
    sourceType: String,
    sourceId: Int,
    accountingRepo: AccountingRepository,
    expenseRepo: GlobalExpenseRepository,
    immobilisationRepo: ImmobilisationRepository,
): List<Int> {
    val pieceRefs = when (sourceType) {
        "GLOBAL_EXPENSE" -> expenseRepo.getPayments(sourceId).map { "GLOBAL_EXPENSE_PAYMENT:${it.id}" } + "GLOBAL_EXPENSE:$sourceId"
        "IMMOBILISATION" -> immobilisationRepo.getPayments(sourceId).map { "IMMOBILISATION_PAYMENT:${it.id}" }
        else -> listOf("$sourceType:$sourceId")
    }
    return pieceRefs.flatMap { accountingRepo.getLinesByPieceRef(it) }
        .filter { it.accountNumber.startsWith("5") && it.pointageDate == null }
        .map { it.id }
}
