/*
 * Describes a repeating donation pledge: an amount and category starting from a given year and
 * month.
 */
package model

/**
 * donorId is optional, but donorName must always be given.
 */
data class RecurringDonation(
    val id: Int = 0,
    val donorId: Int? = null,
    val donorName: String,
    val amount: Double,
    val category: DonationCategory = DonationCategory.GENERAL,
    val startYear: Int,                // e.g. 2025
    val startMonth: Int,               // 1–12
    val durationMonths: Int? = null,
    val isActive: Boolean = true,
    val notes: String? = null,
    val createdAt: Long = 0L
)
