/*
 * Declares suspendable operations on donation pledges: listing by status, donor or overdue state,
 * changing status, fulfilling a pledge by linking it to a donation id, totalling fulfilled amounts
 * by month or year, and several bulk deletions.
 */
package repository

import model.DonationPledge
import model.PledgeStatus

interface PledgeRepository {
    suspend fun getAll(): List<DonationPledge>
    suspend fun getByStatus(status: PledgeStatus): List<DonationPledge>
    suspend fun getOverdue(): List<DonationPledge>
    suspend fun getByDonor(donorId: Int): List<DonationPledge>
    suspend fun insert(pledge: DonationPledge): Int
    suspend fun update(pledge: DonationPledge)
    suspend fun updateStatus(id: Int, status: PledgeStatus)
    suspend fun fulfill(id: Int, donationId: Int)
    suspend fun delete(id: Int)
    suspend fun countOverdue(): Int
    suspend fun sumFulfilledByMonth(year: Int, month: Int): Double
    suspend fun sumFulfilledByYear(year: Int): Double
    suspend fun deleteByBatch(batchId: Int)
    suspend fun deleteAll()
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
}
