package repository

import model.EngagementHorsBilan

interface EngagementHorsBilanRepository {
    /**
     * Lines are keyed by an Int year. getByYear and deleteByYear use the same key.
     */
    suspend fun getByYear(year: Int): List<EngagementHorsBilan>
    suspend fun insert(item: EngagementHorsBilan): Int
    suspend fun update(item: EngagementHorsBilan)
    suspend fun delete(id: Int)
    /** Supprime toutes les lignes d'une année donnée. */
    suspend fun deleteByYear(year: Int)
    /** Supprime toutes les lignes. */
    suspend fun deleteAll()
}
