/*
 * Deletes stored records for a period chosen by a ResetScope, one category at a time or all
 * together through resetAll. Each dated category turns the scope into a start/end pair with
 * toRange and passes it to its repository's deleteByDateRange. Annex data is keyed by year
 * instead, while cash and bank reconciliation data are wiped whole with no date filter. resetAll
 * makes the same repository calls as the single-category methods. It records the label of each
 * category that throws IllegalStateException and reports them all in one exception at the end.
 */
package service

import model.ResetScope
import model.toRange
import repository.AnnexeRepository
import repository.BankAccountRepository
import repository.BankStatementLineRepository
import repository.BenevolatRepository
import repository.CashRepository
import repository.CollectionRepository
import repository.CotisationRepository
import repository.DonationRepository
import repository.DonorRepository
import repository.EngagementHorsBilanRepository
import repository.GlobalExpenseRepository
import repository.GoodsSaleRepository
import repository.ImmobilisationRepository
import repository.ImportBatchRepository
import repository.LegsRepository
import repository.LoanRepository
import repository.PartieLieeRepository
import repository.PledgeRepository
import repository.RevenusDiversRepository
import repository.ServiceRepository
import repository.SubventionRepository
import repository.VirtualAccountRepository

/**
 * The annex spans three repositories (annexeRepo, partieLieeRepo, engagementHorsBilanRepo), and
 * bank reconciliation spans four (bankStatementLineRepo, importBatchRepo, bankAccountRepo,
 * vaRepo).
 */
class ResetServiceImpl(
    private val donationRepo: DonationRepository,
    private val cotisationRepo: CotisationRepository,
    private val collectionRepo: CollectionRepository,
    private val serviceRepo: ServiceRepository,
    private val goodsRepo: GoodsSaleRepository,
    private val expenseRepo: GlobalExpenseRepository,
    private val loanRepo: LoanRepository,
    private val pledgeRepo: PledgeRepository,
    private val revenuRepo: RevenusDiversRepository,
    private val donorRepo: DonorRepository,
    private val cashRepo: CashRepository,
    private val subventionRepo: SubventionRepository,
    private val immobilisationRepo: ImmobilisationRepository,
    private val benevolatRepo: BenevolatRepository,
    private val legsRepo: LegsRepository,
    private val annexeRepo: AnnexeRepository,
    private val partieLieeRepo: PartieLieeRepository,
    private val engagementHorsBilanRepo: EngagementHorsBilanRepository,
    private val bankStatementLineRepo: BankStatementLineRepository,
    private val importBatchRepo: ImportBatchRepository,
    private val bankAccountRepo: BankAccountRepository,
    private val vaRepo: VirtualAccountRepository,
) : ResetService {

    override suspend fun resetAll(scope: ResetScope) {
        // This one range is reused by every dated category below, so all of them are deleted for
        // exactly the same period.
        val (start, end) = scope.toRange()
        // On ne stoppe jamais l'opération globale pour un exercice clôturé :
        // chaque catégorie est tentée séparément. Une `IllegalStateException`
        // (exercice verrouillé) est interceptée, la catégorie concernée est notée,
        // et on continue avec les suivantes.
        val lockedCategories = mutableListOf<String>()
        // Only IllegalStateException is caught. Any other exception leaves resetAll at once with
        // no summary: earlier categories are already deleted and later ones are never tried.
        suspend fun attempt(label: String, block: suspend () -> Unit) {
            try { block() } catch (e: IllegalStateException) { lockedCategories.add(label) }
        }
        // Categories run in this fixed order, one after another. For example, if the Dons and
        // Prêts deletions both throw, lockedCategories becomes ["Dons", "Prêts"], every other
        // category still runs, and the final message names "Dons, Prêts".
        attempt("Dons")              { donationRepo.deleteByDateRange(start, end) }
        attempt("Cotisations")       { cotisationRepo.deleteByDateRange(start, end) }
        attempt("Collectes")         { collectionRepo.deleteByDateRange(start, end) }
        attempt("Prestations")       { serviceRepo.deleteByDateRange(start, end) }
        attempt("Matériel")          { goodsRepo.deleteByDateRange(start, end) }
        attempt("Dépenses")          { expenseRepo.deleteByDateRange(start, end) }
        attempt("Prêts")             { loanRepo.deleteByDateRange(start, end) }
        attempt("Promesses")         { pledgeRepo.deleteByDateRange(start, end) }
        attempt("Revenus divers")    { revenuRepo.deleteByDateRange(start, end) }
        attempt("Donateurs")         { donorRepo.deleteByDateRange(start, end) }
        attempt("Subventions")       { subventionRepo.deleteByDateRange(start, end) }
        attempt("Immobilisations")   { immobilisationRepo.deleteByDateRange(start, end) }
        attempt("Bénévolat")         { benevolatRepo.deleteByDateRange(start, end) }
        attempt("Legs et donations") { legsRepo.deleteByDateRange(start, end) }
        // Annexe : scope propagé (by-year : déclaration de cet exercice ;
        // by-month : aucun effet).
        attempt("Annexe")            { resetAnnexe(scope) }
        // Caisses et rapprochement bancaire : uniquement via le scope "Tout".
        if (scope is ResetScope.All) {
            // These two wipes ignore dates, so they run only under ResetScope.All; ByYear and
            // ByMonth leave cash and bank data untouched.
            attempt("Caisses")                 { cashRepo.deleteAllCashData() }
            attempt("Rapprochement bancaire")  { resetBankReconciliation() }
        }
        // The exception is thrown only after every attempt has run, so a caller that catches it
        // must assume all unlisted categories were deleted.
        if (lockedCategories.isNotEmpty()) {
            throw IllegalStateException(
                "Exercice clôturé et verrouillé : impossible de réinitialiser " +
                        lockedCategories.joinToString(", ") +
                        " pour la période concernée. Le reste des données a bien été réinitialisé.",
            )
        }
    }

    /**
     * Unlike resetAll, the single-category methods catch nothing: an IllegalStateException from
     * the repository reaches the caller directly.
     */
    override suspend fun resetDonations(scope: ResetScope) {
        val (start, end) = scope.toRange()
        donationRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetCotisations(scope: ResetScope) {
        val (start, end) = scope.toRange()
        cotisationRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetCollections(scope: ResetScope) {
        val (start, end) = scope.toRange()
        collectionRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetServices(scope: ResetScope) {
        val (start, end) = scope.toRange()
        serviceRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetGoods(scope: ResetScope) {
        val (start, end) = scope.toRange()
        goodsRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetExpenses(scope: ResetScope) {
        val (start, end) = scope.toRange()
        expenseRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetLoans(scope: ResetScope) {
        val (start, end) = scope.toRange()
        loanRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetPledges(scope: ResetScope) {
        val (start, end) = scope.toRange()
        pledgeRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetRevenusDivers(scope: ResetScope) {
        val (start, end) = scope.toRange()
        revenuRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetDonors(scope: ResetScope) {
        val (start, end) = scope.toRange()
        donorRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetSubventions(scope: ResetScope) {
        val (start, end) = scope.toRange()
        subventionRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetImmobilisations(scope: ResetScope) {
        val (start, end) = scope.toRange()
        immobilisationRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetBenevolat(scope: ResetScope) {
        val (start, end) = scope.toRange()
        benevolatRepo.deleteByDateRange(start, end)
    }

    override suspend fun resetLegs(scope: ResetScope) {
        val (start, end) = scope.toRange()
        legsRepo.deleteByDateRange(start, end)
    }

    /**
     * Takes no scope, so a direct call always removes all cash data whatever period the user
     * picked.
     */
    override suspend fun resetCash() {
        // Wipe complet des données de caisse.
        cashRepo.deleteAllCashData()
    }

    /**
     * Each scope type has its own branch. All clears every declaration plus all related-party and
     * off-balance-sheet entries. ByYear clears only scope.year in all three repositories, so 2023
     * removes only 2023 entries. ByMonth deletes nothing and returns normally, so resetAll never
     * lists Annexe as locked for a monthly scope.
     */
    override suspend fun resetAnnexe(scope: ResetScope) {
        when (scope) {
            is ResetScope.All -> {
                annexeRepo.deleteAllDeclarations()
                partieLieeRepo.deleteAll()
                engagementHorsBilanRepo.deleteAll()
            }
            is ResetScope.ByYear -> {
                // Déclaration de l'année sélectionnée.
                annexeRepo.deleteDeclaration(scope.year)
                // Vide aussi les parties liées et engagements hors bilan de cet exercice.
                partieLieeRepo.deleteByYear(scope.year)
                engagementHorsBilanRepo.deleteByYear(scope.year)
            }
            is ResetScope.ByMonth -> {
                // Par mois : sans effet, la déclaration est annuelle.
            }
        }
    }

    /**
     * Takes no scope; resetAll calls it only for ResetScope.All.
     */
    override suspend fun resetBankReconciliation() {
        // Wipe ALL bank reconciliation data (statement lines + import batches)
        // and clear statement-import tracking on each bank account. Bank accounts
        // are kept. No date scoping here.
        bankStatementLineRepo.deleteAll()
        importBatchRepo.deleteAll()
        // Statement lines and batches are already gone before this loop runs. If the loop throws
        // inside resetAll, the whole category is still reported as Rapprochement bancaire, and
        // accounts processed earlier stay cleared.
        val accounts = bankAccountRepo.getAll()
        for (acc in accounts) {
            // With no accounts the loop does nothing. For each account, import tracking is cleared
            // first, then its OPENING_BALANCE virtual entries are removed.
            bankAccountRepo.clearStatementImport(acc.id)
            // Supprimer le solde virtuel d'ouverture lié au compte
            vaRepo.deleteBySource("OPENING_BALANCE", acc.id)
        }
    }
}
