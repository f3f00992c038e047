/*
 * Declares suspendable storage for recurring donations and their payments: creating and stopping
 * them, finding those pending for a year and month, and recording a received payment against a
 * donation id.
 */
package repository

import model.RecurringDonation
import model.RecurringDonationPayment

interface RecurringDonationRepository {
    suspend fun getAll(): List<RecurringDonation>
    suspend fun insert(rd: RecurringDonation): Int
    suspend fun stop(id: Int)
    suspend fun getPendingForMonth(year: Int, month: Int): List<RecurringDonation>
    suspend fun getPaymentsFor(recurringId: Int): List<RecurringDonationPayment>
    suspend fun markReceived(recurringDonationId: Int, year: Int, month: Int, donationId: Int)
}
