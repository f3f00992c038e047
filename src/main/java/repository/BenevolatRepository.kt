/*
 * Declares suspend access to Benevolat records. It covers changes by id, deletion within a
 * millisecond range, and a yearly valorisation total.
 */
package repository

import model.Benevolat

interface BenevolatRepository {
    suspend fun getAll(): List<Benevolat>
    suspend fun getById(id: Int): Benevolat?
    suspend fun insert(item: Benevolat): Int
    suspend fun update(item: Benevolat)
    suspend fun delete(id: Int)
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
    suspend fun getTotalValorisationForYear(year: Int): Double
}
