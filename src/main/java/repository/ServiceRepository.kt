/*
 * Declares the same operations for service items: create, update, delete by id, batch, millisecond
 * date range or all, totals by period, and deposit marking with a cash total.
 */
package repository

import model.ServiceItem

interface ServiceRepository {
    suspend fun getAll(): List<ServiceItem>
    suspend fun insert(service: ServiceItem): Int
    suspend fun update(service: ServiceItem)
    suspend fun delete(id: Int)
    suspend fun sumTotal(): Double
    suspend fun sumByMonth(year: Int, month: Int): Double
    suspend fun sumByYear(year: Int): Double
    suspend fun markDeposited(id: Int, depositDate: Long)
    suspend fun sumCashToDeposit(): Double
    suspend fun deleteByBatch(batchId: Int)
    suspend fun deleteAll()
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
}
