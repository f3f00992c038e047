package repository

import model.Immobilisation
import model.ImmobilisationAllocation
import model.ImmobilisationPayment

/**
 * insert(item) with no list resolves to the single-argument overload, because the other overload
 * requires allocations. Its paidNow defaults to true, so callers that omit it record immediate
 * payment. Allocation pairs are (virtualAccountId, percent).
 */
interface ImmobilisationRepository {
    suspend fun getAll(): List<Immobilisation>
    /**
     * Returns null when no immobilisation has this id.
     */
    suspend fun getById(id: Int): Immobilisation?
    suspend fun insert(item: Immobilisation): Int

    /**
     * Crée l'immobilisation + ses allocations.
     */
    suspend fun insert(
        item: Immobilisation,
        allocations: List<Pair<Int, Double>>,   // (virtualAccountId, percent)
        paidNow: Boolean = true
    ): Int

    suspend fun update(item: Immobilisation)

    /**
     * Met à jour l'immobilisation ET remplace ses allocations.
     */
    suspend fun update(item: Immobilisation, allocations: List<Pair<Int, Double>>)
    suspend fun delete(id: Int)
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)

    /** Charge les allocations, groupées par immobilisationId. */
    suspend fun getAllocationsByImmobilisationIds(ids: List<Int>): Map<Int, List<ImmobilisationAllocation>>

    /** Marque une immobilisation comme cédée / mise au rebut. */
    suspend fun dispose(
        id: Int,
        disposalDate: Long,
        disposalAmount: Double,
        destinationAccountId: Int?,
        importBatchId: Int? = null
    )

    /** Annule une cession. */
    suspend fun cancelDisposal(id: Int)

    /** Supprime toutes les immobilisations portant ce batchId. */
    suspend fun deleteByBatch(batchId: Int)

    // ── Versements ──

    /** Liste les versements rattachés à une immobilisation. */
    suspend fun getPayments(immobilisationId: Int): List<ImmobilisationPayment>

    /** Liste tous les versements. */
    suspend fun getAllPayments(): List<ImmobilisationPayment>

    /** Insère un versement. */
    suspend fun addPayment(payment: ImmobilisationPayment): Int

    /** Supprime un versement. */
    suspend fun deletePayment(id: Int)

    /**
     * Migre une immobilisation vers le modèle engagement si nécessaire.
     *
     * @return `true` si une migration a été effectuée, `false` sinon.
     */
    suspend fun migrateToEngagementIfNeeded(id: Int): Boolean
}
