/*
 * Declares a single suspending call that returns aggregated dashboard statistics.
 */
package repository

import model.DashboardStats

interface DashboardRepository {
    suspend fun getStats(): DashboardStats
}
