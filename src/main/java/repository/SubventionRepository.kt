package repository

import model.Subvention
import model.SubventionTranche

/**
 * Grants and the tranches paid against each one; every total is returned as a Double sum.
 */
interface SubventionRepository {
    suspend fun getAll(): List<Subvention>
    /**
     * Null when no subvention has this id.
     */
    suspend fun getById(id: Int): Subvention?
    suspend fun insert(item: Subvention): Int
    suspend fun update(item: Subvention)
    suspend fun delete(id: Int)
    /**
     * Both bounds are millisecond timestamps.
     */
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)

    suspend fun getTranches(subventionId: Int): List<SubventionTranche>
    suspend fun addTranche(tranche: SubventionTranche): Int
    suspend fun deleteTranche(id: Int)

    /** Somme des versements reçus pour une subvention donnée. */
    suspend fun getTotalReceived(subventionId: Int): Double

    /** Somme des montants des tranches versées dans l'année [year]. */
    suspend fun sumTranchesByYear(year: Int): Double

    /** Somme des montants versés dans l'année [year] pour les subventions d'origine étrangère. */
    suspend fun sumForeignOriginByYear(year: Int): Double

    /**
     * Applique, si nécessaire, un snapshot d'engagement à la subvention [id].
     *
     * Retourne true si un snapshot a été appliqué, false sinon.
     */
    suspend fun migrateToEngagementIfNeeded(id: Int): Boolean
}
