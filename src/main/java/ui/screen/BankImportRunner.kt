/*
 * Runs the import step of a bank statement wizard: it records an import batch, turns each
 * non-ignored row into a source record, then marks the monthly statement as imported and
 * reconciles the balance. Input rows and the file path are read from, and results, errors and the
 * busy flag written to, the Compose MutableState holders passed in, so the screen follows the
 * import through them. For each row, the created record's source type and id drive three
 * follow-ups in order: pointing its accounting lines, storing a bank statement line and, for some
 * actions, learning a label mapping.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import i18n.AppStrings
import model.BankAccount
import model.BankStatementLine
import model.ImportBatch
import model.LineAction
import repository.AccountingRepository
import repository.AttachmentRepository
import repository.BankAccountRepository
import repository.BankLabelMappingRepository
import repository.BankStatementLineRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImmobilisationRepository
import repository.ImportBatchRepository
import repository.LoanRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SubventionRepository
import repository.VirtualAccountRepository
import ui.component.formatAmount

/**
 * Encapsule la logique d'import réelle du wizard, avec accès aux props et aux
 * delegates de mutation d'état du composant.
 */
internal class BankImportRunner(
    private val importBatchRepo: ImportBatchRepository,
    private val vaRepo: VirtualAccountRepository,
    private val bankAccount: BankAccount,
    private val wizardOpenedAt: Long,
    private val donationRepo: DonationRepository,
    private val cotisationRepo: CotisationRepository,
    private val serviceRepo: ServiceRepository,
    private val goodsSaleRepo: GoodsSaleRepository,
    private val revenusDiversRepo: RevenusDiversRepository,
    private val expenseRepo: GlobalExpenseRepository,
    private val loanRepo: LoanRepository,
    private val immobilisationRepo: ImmobilisationRepository,
    private val subventionRepo: SubventionRepository,
    private val collectionRepo: CollectionRepository,
    private val attachmentRepo: AttachmentRepository,
    private val accountingRepo: AccountingRepository,
    private val bankStatementLineRepo: BankStatementLineRepository,
    private val bankLabelMappingRepo: BankLabelMappingRepository,
    private val bankAccountRepo: BankAccountRepository,
    private val statementMonth: String,
    private val enteredBalance: Double,
    private val cutoffDate: Long,
    private val strings: AppStrings,
    private val rowsDelegate: MutableState<List<LineRowState>>,
    private val filePathDelegate: MutableState<String>,
    private val resultOkDelegate: MutableState<Boolean?>,
    private val resultMessageDelegate: MutableState<String?>,
    private val errorDelegate: MutableState<String?>,
    private val processingDelegate: MutableState<Boolean>
) {
        // The wizard rows must be final before this runs; resultOk, resultMessage and error are
        // not cleared first, so a failure changes only errorDelegate, and processingDelegate is
        // cleared in both outcomes.
        suspend fun run() {
            try {
                // IGNORE rows are dropped here, so the batch rowCount counts only processed rows.
                val toProcess = rowsDelegate.value.filter { it.action != LineAction.IGNORE }
                val filePath = filePathDelegate.value
                val fileName = if (filePath != null)
                    // Both slash and backslash separators are stripped so only the last path
                    // segment is stored whatever the path style, e.g. C:\docs\mai.csv gives
                    // mai.csv.
                    filePath.substringAfterLast('/').substringAfterLast('\\')
                else "relevé"

                // The batch is inserted before any row so its id can tag the opening balance
                // transactions and every statement line created below.
                val batchId = importBatchRepo.insert(ImportBatch(
                    importType = "BANK_STATEMENT",
                    fileName = fileName,
                    importDate = System.currentTimeMillis(),
                    rowCount = toProcess.size
                ))
                // Solde initial : transactions créées depuis l'ouverture du wizard,
                // rattachées au batch d'import.
                vaRepo.tagTransactionsWithBatch("OPENING_BALANCE", bankAccount.id, wizardOpenedAt, batchId)

                for (row in toProcess) {
                    try {
                        // A null result means the row produced no source record, so none of the
                        // three follow-ups below run for it.
                        val dbData = processLine(
                            row, batchId, donationRepo, cotisationRepo, serviceRepo,
                            goodsSaleRepo, revenusDiversRepo, expenseRepo, loanRepo,
                            immobilisationRepo, subventionRepo, collectionRepo, attachmentRepo
                        )
                        if (dbData != null) {
                            val (sourceType, sourceId) = dbData

                            // 1. Propager le pointage bancaire sur les
                            //    lignes de résultat source via l'entité comptable.
                            val pointableLineIds = resolvePointableLineIds(
                                sourceType, sourceId, accountingRepo, expenseRepo, immobilisationRepo
                            )
                            if (pointableLineIds.isNotEmpty()) {
                                // The statement line's own date is used as the pointing date, not
                                // the import time.
                                accountingRepo.markLinesPointed(pointableLineIds, row.tx.date)
                            }

                            // 2. Enregistrer la ligne dans bank_statement_line.
                            bankStatementLineRepo.insert(BankStatementLine(
                                bankAccountId = bankAccount.id,
                                date = row.tx.date,
                                amount = row.tx.amount,
                                label = row.tx.label,
                                externalId = row.tx.externalId,
                                sourceType = sourceType,
                                sourceId = sourceId,
                                importBatchId = batchId
                            ))

                            // 3. Enregistrer ou mettre à jour le mapping d'apprentissage.
                            if (row.action in LEARNABLE_ACTIONS) {
                                // Only expense creation carries allocations; other learnable
                                // actions upsert their mapping with an empty allocation list.
                                val allocs = if (row.action == LineAction.CREATE_EXPENSE)
                                    row.expenseAllocations
                                else emptyList()
                                bankLabelMappingRepo.upsert(
                                    learnedMappingFor(row),
                                    allocations = allocs
                                )
                            }
                        }
                    } catch (rowEx: Exception) {
                        // Wrapping with the label and formatted amount tells the user which row
                        // failed; rethrowing ends the loop, so later rows, the statement marking
                        // and the reconciliation are all skipped.
                        throw Exception("${row.tx.label} (${formatAmount(row.tx.amount)}) : ${rowEx.message}", rowEx)
                    }
                }

                // Marquer le relevé mensuel comme importé
                bankAccountRepo.markStatementImported(bankAccount.id, statementMonth, enteredBalance, cutoffDate)

                // Réconciliation : solde calculé vs solde relevé
                val freshAccount = bankAccountRepo.getAll().firstOrNull { it.id == bankAccount.id } ?: bankAccount
                // The account was re-read after markStatementImported so the balance is computed
                // from its stored state, falling back to the wizard's copy if its id is no longer
                // listed.
                val computed = bankAccountRepo.computeRealBalance(freshAccount, cutoffDate)
                val variance = computed - enteredBalance
                // A one-cent tolerance absorbs Double rounding: computed 1250.00 against entered
                // 1249.50 gives variance 0.50, which is not OK, so the message shows the mismatch
                // prefix with 0.50; a negative variance means the computed balance is below the
                // entered one.
                val balanceOk = kotlin.math.abs(variance) < 0.01
                resultOkDelegate.value = balanceOk
                resultMessageDelegate.value = if (balanceOk) strings.reconciliationOk
                    else "${strings.reconciliationMismatchPrefix} : ${formatAmount(variance)}"
            } catch (e: Exception) {
                // Any failure, including a wrapped row error, ends up here as the message shown to
                // the user.
                errorDelegate.value = e.message
            }
            // Placed after the try so the processing flag is cleared whether the import succeeded
            // or threw an Exception.
            processingDelegate.value = false
        }
}
