/*
 * Declares suspending storage operations for PartieLiee records, read and bulk-deleted by year or
 * all at once.
 */
package repository

import model.PartieLiee

interface PartieLieeRepository {
    suspend fun getByYear(year: Int): List<PartieLiee>
    suspend fun insert(item: PartieLiee): Int
    suspend fun update(item: PartieLiee)
    suspend fun delete(id: Int)
    suspend fun deleteByYear(year: Int)
    suspend fun deleteAll()
}
