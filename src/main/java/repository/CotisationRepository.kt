package repository

import model.Cotisation

interface CotisationRepository {
    suspend fun getAll(): List<Cotisation>
    /**
     * The period format is set by callers and is not checked here.
     */
    suspend fun getByPeriod(period: String): List<Cotisation>
    suspend fun getByMember(memberId: Int): List<Cotisation>
    suspend fun insert(cotisation: Cotisation): Int
    suspend fun update(cotisation: Cotisation)
    suspend fun delete(id: Int)
    suspend fun markDeposited(id: Int, depositDate: Long)
    /**
     * The year is a String here, while sumByMonth takes the year and month as Int.
     */
    suspend fun sumByYear(year: String): Double
    suspend fun sumByMonth(year: Int, month: Int): Double

    /** Supprime toutes les cotisations associées à un import donné. */
    suspend fun deleteByBatch(batchId: Int)

    /** Supprime toutes les cotisations. */
    suspend fun deleteAll()

    /** Supprime les cotisations dont la date est dans la plage. */
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
}
