/*
 * Links a recurring donation's year and month to the donation received for it.
 */
package model

data class RecurringDonationPayment(
    val id: Int = 0,
    val recurringDonationId: Int,
    val year: Int,                     // e.g. 2025
    val month: Int,                    // 1–12
    val donationId: Int,
    val receivedAt: Long
)
