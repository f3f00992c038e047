/*
 * Runs a one-off migration of existing global expenses, subventions and immobilisations to accrual
 * accounting against the local database, printing counts for each category. The repositories are
 * built once and share the same accounting and fiscal-year instances; the virtual-account
 * repository is passed to all three migrating repositories. Each category is handled in turn. For
 * each item, its bank reconciliation amount is read first, then migrateToEngagementIfNeeded is
 * called, and the item is counted as migrated, skipped or warned.
 */
package tools

import db.DatabaseFactory
import db.DbMode
import kotlinx.coroutines.runBlocking
import repository.AccountingRepositoryImpl
import repository.AttachmentRepositoryImpl
import repository.BankAccountRepositoryImpl
import repository.BankStatementLineRepositoryImpl
import repository.FiscalYearRepositoryImpl
import repository.GlobalExpenseRepositoryImpl
import repository.ImmobilisationRepositoryImpl
import repository.SubventionRepositoryImpl
import repository.VirtualAccountRepositoryImpl

/**
 * Migration one-shot vers la comptabilité d'engagement (cf. règlement ANC 2018-06)
 * pour les opérations existantes :
 *  - dépenses globales ;
 *  - subventions ;
 *  - immobilisations.
 *
 * Chaque migration passe par migrateToEngagementIfNeeded ; les éléments déjà à jour
 * sont comptés comme ignorés. Un avertissement est affiché lorsqu'un élément migré
 * avait un pointage de rapprochement bancaire.
 */

fun main() {
    // The database is initialised before any repository is built, so every later query runs
    // against the LOCAL mode.
    DatabaseFactory.init(DbMode.LOCAL)

    val accountingRepo = AccountingRepositoryImpl()
    val fiscalYearRepo = FiscalYearRepositoryImpl()
    val bankAccountRepo = BankAccountRepositoryImpl(accountingRepo)
    val bankStatementLineRepo = BankStatementLineRepositoryImpl()
    // This one instance is shared by the expense, subvention and immobilisation repositories built
    // below.
    val vaRepo = VirtualAccountRepositoryImpl(
        accountingRepo = accountingRepo,
        fiscalYearRepo = fiscalYearRepo,
        bankAccountRepo = bankAccountRepo,
        bankStatementLineRepo = bankStatementLineRepo
    )
    val attachmentRepo = AttachmentRepositoryImpl()
    val expenseRepo = GlobalExpenseRepositoryImpl(vaRepo, attachmentRepo, accountingRepo, fiscalYearRepo)
    val subventionRepo = SubventionRepositoryImpl(vaRepo, accountingRepo, fiscalYearRepo)
    val immobilisationRepo = ImmobilisationRepositoryImpl(vaRepo, accountingRepo, fiscalYearRepo)

    // The three passes run one after another inside a single blocking coroutine, and main returns
    // only when all three have finished.
    runBlocking {
        println("=== Migration comptabilité d'engagement (règlement ANC 2018-06) ===")

        println("\n-- Dépenses --")
        var expMigrated = 0
        var expSkipped = 0
        var expWarnings = 0
        for (expense in expenseRepo.getAll()) {
            // The reconciled amount is read before migrating, so it reflects the state before
            // migration. Lines that cancel out, such as +50.0 and -50.0, sum to 0.0 and count as
            // not reconciled.
            val hadReconciliation = bankStatementLineRepo
                .sumAmountForSource("GLOBAL_EXPENSE", expense.id) != 0.0
            // A true result counts the item as migrated; false counts it as already up to date.
            // Only migrated items can warn, so warnings never exceed migrated.
            if (expenseRepo.migrateToEngagementIfNeeded(expense.id)) {
                expMigrated++
                if (hadReconciliation) {
                    expWarnings++
                    println("  ⚠ Dépense #${expense.id} (\"${expense.label}\") migrée — pointage de rapprochement bancaire perdu, à revérifier.")
                }
            } else {
                expSkipped++
            }
        }
        println("Dépenses migrées : $expMigrated — déjà à jour : $expSkipped — avertissements rapprochement : $expWarnings")

        println("\n-- Subventions --")
        var subMigrated = 0
        var subSkipped = 0
        var subWarnings = 0
        for (subvention in subventionRepo.getAll()) {
            // Subventions are checked per tranche, keyed by tranche id rather than subvention id.
            // any stops at the first tranche with a non-zero sum, and a subvention with no
            // tranches never warns.
            val tranches = subventionRepo.getTranches(subvention.id)
            val hadReconciliation = tranches.any { tranche ->
                bankStatementLineRepo.sumAmountForSource("SUBVENTION", tranche.id) != 0.0
            }
            if (subventionRepo.migrateToEngagementIfNeeded(subvention.id)) {
                subMigrated++
                if (hadReconciliation) {
                    subWarnings++
                    println("  ⚠ Subvention #${subvention.id} (\"${subvention.financeur}\") migrée — pointage de rapprochement bancaire perdu sur au moins une tranche, à revérifier.")
                }
            } else {
                subSkipped++
            }
        }
        println("Subventions migrées : $subMigrated — déjà à jour : $subSkipped — avertissements rapprochement : $subWarnings")

        println("\n-- Immobilisations --")
        var immoMigrated = 0
        var immoSkipped = 0
        var immoWarnings = 0
        for (immo in immobilisationRepo.getAll()) {
            // The pattern is the same as for expenses, but lines are looked up under the
            // "IMMOBILISATION" source key with the immobilisation id.
            val hadReconciliation = bankStatementLineRepo
                .sumAmountForSource("IMMOBILISATION", immo.id) != 0.0
            if (immobilisationRepo.migrateToEngagementIfNeeded(immo.id)) {
                immoMigrated++
                if (hadReconciliation) {
                    immoWarnings++
                    println("  ⚠ Immobilisation #${immo.id} (\"${immo.label}\") migrée — pointage de rapprochement bancaire perdu, à revérifier.")
                }
            } else {
                immoSkipped++
            }
        }
        // Migrated plus skipped equals the number of immobilisations returned by getAll.
        println("Immobilisations migrées : $immoMigrated — déjà à jour : $immoSkipped — avertissements rapprochement : $immoWarnings")

        println("\n=== Migration terminée ===")
    }
}
