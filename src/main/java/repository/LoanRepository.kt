package repository

import model.Loan
import model.LoanAllocation
import model.LoanDirection
import model.LoanRepayment
import model.LoanStatus

interface LoanRepository {
    suspend fun getAll(): List<Loan>
    suspend fun getByStatus(status: LoanStatus): List<Loan>
    suspend fun getById(id: Int): Loan?
    suspend fun insert(loan: Loan, virtualAccountId: Int? = null): Int
    /**
     * This overload takes a list of Int and Double pairs instead of one optional id.
     */
    suspend fun insert(loan: Loan, allocations: List<Pair<Int, Double>>): Int
    /**
     * The result map is keyed by loan id, one list per loan.
     */
    suspend fun getAllocationsByLoanIds(loanIds: List<Int>): Map<Int, List<LoanAllocation>>
    suspend fun update(loan: Loan)
    suspend fun updateStatus(id: Int, status: LoanStatus)
    suspend fun delete(id: Int)
    suspend fun getRepayments(loanId: Int): List<LoanRepayment>
    suspend fun getAllRepayments(): List<LoanRepayment>
    suspend fun insertRepayment(repayment: LoanRepayment): Int
    suspend fun deleteRepayment(id: Int)
    suspend fun getTotalRepaid(loanId: Int): Double
    suspend fun deleteByBatch(batchId: Int)
    suspend fun deleteAll()

    /** Supprime tous les prêts/emprunts ayant une accordDate dans [startMs, endMs] (purge par période). */
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)

    /**
     * Solde restant dû d'un [direction] de prêts (GIVEN ou RECEIVED), à la date [asOfDate] :
     * Σ(montant ACCORDÉ des prêts accordés au plus tard à cette date) − Σ(remboursements au plus tard à cette date).
     * Les prêts sans date d'accord sont exclus. Plancher à 0.
     */
    suspend fun getOutstandingAsOf(direction: LoanDirection, asOfDate: Long): Double
}
