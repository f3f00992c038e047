/*
 * Removes the rows created by one import batch and then the batch record itself, choosing which
 * repositories to clear from the batch's import type string. The row deletes run first, then the
 * batch is deleted. The list is then reloaded from the batch repository into the MutableState the
 * screen observes, so the shown batches change only after every delete call has returned.
 */
package ui.screen

import androidx.compose.runtime.MutableState
import model.ImportBatch
import repository.BankStatementLineRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImmobilisationRepository
import repository.ImportBatchRepository
import repository.LoanRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository

internal suspend fun deleteBatchAndReload(
    batch: ImportBatch,
    donationRepo: DonationRepository,
    cotisationRepo: CotisationRepository,
    donorRepo: DonorRepository,
    expenseRepo: GlobalExpenseRepository,
    collectionRepo: CollectionRepository,
    serviceRepo: ServiceRepository,
    goodsRepo: GoodsSaleRepository,
    loanRepo: LoanRepository,
    pledgeRepo: PledgeRepository,
    revenusDiversRepo: RevenusDiversRepository,
    immobilisationRepo: ImmobilisationRepository,
    bankStatementLineRepo: BankStatementLineRepository,
    batchRepo: ImportBatchRepository,
    batchesDelegate: MutableState<List<ImportBatch>>
) {
    val batchId = batch.id
    // Type strings are matched exactly; a type with no branch deletes no rows, yet the batch
    // record below is still removed.
    when (batch.importType) {
        "DONORS"        -> donorRepo.deleteByBatch(batchId)
        "COTISATIONS"   -> cotisationRepo.deleteByBatch(batchId)
        "PLEDGES"       -> pledgeRepo.deleteByBatch(batchId)
        "LOANS"         -> loanRepo.deleteByBatch(batchId)
        "GOODS"         -> goodsRepo.deleteByBatch(batchId)
        "DONATIONS"     -> donationRepo.deleteByBatch(batchId)
        "COLLECTIONS"   -> collectionRepo.deleteByBatch(batchId)
        "REVENUS_DIVERS"-> revenusDiversRepo.deleteByBatch(batchId)
        "EXPENSES"      -> expenseRepo.deleteByBatch(batchId)
        // A bank statement batch may have produced rows in several tables
        "BANK_STATEMENT"-> {
            // Nine repositories are cleared here, while donors, pledges and collections are left
            // untouched for this type.
            donationRepo.deleteByBatch(batchId); cotisationRepo.deleteByBatch(batchId)
            serviceRepo.deleteByBatch(batchId); goodsRepo.deleteByBatch(batchId)
            revenusDiversRepo.deleteByBatch(batchId); expenseRepo.deleteByBatch(batchId)
            loanRepo.deleteByBatch(batchId); immobilisationRepo.deleteByBatch(batchId)
            bankStatementLineRepo.deleteByBatch(batchId)
        }
        "SERVICES"      -> serviceRepo.deleteByBatch(batchId)
    }
    batchRepo.delete(batchId)
    // Bank statement batches are not shown in this list
    batchesDelegate.value = batchRepo.getAll().filter { it.importType != "BANK_STATEMENT" }
}
