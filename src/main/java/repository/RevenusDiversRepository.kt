/*
 * Declares suspend operations on miscellaneous revenue entries: create, update, delete by id,
 * batch, date range or all, sums over all time, a year or a month, and deposit marking.
 */
package repository

import model.RevenuDivers

interface RevenusDiversRepository {
    suspend fun getAll(): List<RevenuDivers>
    suspend fun insert(revenu: RevenuDivers): Int
    suspend fun update(revenu: RevenuDivers)
    suspend fun delete(id: Int)
    suspend fun sumTotal(): Double
    suspend fun sumByYear(year: Int): Double
    suspend fun sumByMonth(year: Int, month: Int): Double
    suspend fun markDeposited(id: Int, depositDate: Long)
    suspend fun sumCashToDeposit(): Double
    suspend fun deleteByBatch(batchId: Int)
    suspend fun deleteAll()
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
}
