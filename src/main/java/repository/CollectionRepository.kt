/*
 * Declares suspend access to MosqueeCollection records. It can filter those not deposited or not
 * validated, and mark one deposited with a date and optional reference. It gives totals overall,
 * still to deposit, per month and per year. Deletes work by id, batch, date range or all.
 */
package repository

import model.MosqueeCollection

interface CollectionRepository {
    suspend fun getAll(): List<MosqueeCollection>
    suspend fun getById(id: Int): MosqueeCollection?
    suspend fun getNotDeposited(): List<MosqueeCollection>
    suspend fun getNotValidated(): List<MosqueeCollection>
    suspend fun insert(collection: MosqueeCollection): Int
    suspend fun update(collection: MosqueeCollection)
    suspend fun markDeposited(id: Int, depositDate: Long, ref: String?)
    suspend fun delete(id: Int)
    suspend fun sumTotal(): Double
    suspend fun sumToDeposit(): Double
    suspend fun sumByMonth(year: Int, month: Int): Double
    suspend fun sumByYear(year: Int): Double
    suspend fun getByMonth(year: Int, month: Int): List<MosqueeCollection>
    suspend fun deleteByBatch(batchId: Int)
    suspend fun deleteAll()
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
}
