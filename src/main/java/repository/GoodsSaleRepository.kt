package repository

import model.GoodsSale

/**
 * Every call suspends, so callers must run inside a coroutine.
 */
interface GoodsSaleRepository {
    suspend fun getAll(): List<GoodsSale>
    suspend fun insert(sale: GoodsSale): Int
    suspend fun update(sale: GoodsSale)
    suspend fun delete(id: Int)
    suspend fun sumTotal(): Double
    /**
     * Takes year and month together, so the same month in different years is summed separately.
     */
    suspend fun sumByMonth(year: Int, month: Int): Double
    suspend fun sumByYear(year: Int): Double

    /** Marque un panier comme déposé. */
    suspend fun markDeposited(id: Int, depositDate: Long)

    /** Somme des espèces encore à déposer. */
    suspend fun sumCashToDeposit(): Double

    /** Supprime tous les paniers liés à un import batch. */
    suspend fun deleteByBatch(batchId: Int)

    /** Supprime tout l'historique des ventes de marchandises. */
    suspend fun deleteAll()

    /**
     * Supprime les ventes dont la date est dans la plage `[startMs, endMs]`.
     */
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
}
