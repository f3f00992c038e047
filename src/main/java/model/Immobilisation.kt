package model

import java.util.Calendar

/**
 * Immobilisation (fixed asset).
 *
 * Depreciation is straight-line, computed monthly from acquisitionDate.
 */
data class Immobilisation(
    val id: Int = 0,
    val label: String,
    val amount: Double,              // acquisition cost, the base being depreciated
    val acquisitionDate: Long,       // date d'entrée en service
    val dureeAnnees: Int,            // useful life, years
    val virtualAccountId: Int? = null,
    val notes: String? = null,
    val disposalDate: Long? = null,  // null while the immobilisation is still held
    val disposalAmount: Double? = null,
    val importBatchId: Int? = null,  // set when created by an import batch
    val disposalImportBatchId: Int? = null, // set when disposed through an import batch
    val createdAt: Long = 0
) {
    val isDisposed: Boolean get() = disposalDate != null

    fun getAnnualDepreciation(): Double =
        if (dureeAnnees > 0) amount / dureeAnnees else 0.0

    /**
     * For example, 12000 over 5 years is 200 per month.
     */
    private val monthlyDepreciation: Double
        get() = if (dureeAnnees > 0) amount / (dureeAnnees * 12) else 0.0

    /**
     * Year and month follow the default time zone, so a date near midnight can land in a different
     * month.
     */
    private fun yearOf(ms: Long): Int = Calendar.getInstance().run {
        timeInMillis = ms
        get(Calendar.YEAR)
    }

    private fun monthOf(ms: Long): Int = Calendar.getInstance().run {
        timeInMillis = ms
        get(Calendar.MONTH) + 1
    }

    /** Months of depreciation booked inside [year] (0–12). Straight-line: months run
     *  from acquisition month to the useful-life limit, capped at disposal if any. */
    private fun monthsForYear(year: Int): Int {
        val acqYear = yearOf(acquisitionDate)
        val acqMonth = monthOf(acquisitionDate)
        if (year < acqYear) return 0
        if (disposalDate != null && year > yearOf(disposalDate)) return 0

        val totalMonths = dureeAnnees * 12
        // Months booked in the acquisition year (acq month through December).
        val firstYearMonths = (13 - acqMonth).coerceAtMost(totalMonths)
        // Months already booked before this calendar year.
        val monthsBefore = if (year == acqYear) 0
            else firstYearMonths + (year - acqYear - 1) * 12
        // Once the useful life is used up, later years charge nothing. A 1-year life acquired in
        // October books 3 months, then 9, then 0.
        if (monthsBefore >= totalMonths) return 0

        val naturalMonths = if (year == acqYear) firstYearMonths else 12
        // Cap by disposal: in the disposal year, only months up to the disposal month count.
        val months = if (disposalDate != null && yearOf(disposalDate) == year) {
            // In the acquisition year, months count from the acquisition month through the
            // disposal month, both included: acquired March and disposed June gives 4.
            val throughMonth = if (year == acqYear) (monthOf(disposalDate) - acqMonth + 1)
                               else monthOf(disposalDate)
            throughMonth.coerceAtMost(naturalMonths)
        } else naturalMonths

        // The last year of the useful life only gets the months still left.
        return months.coerceAtMost(totalMonths - monthsBefore).coerceAtLeast(0)
    }

    /** Depreciation charged during [year]. */
    fun depreciationForYear(year: Int): Double = monthsForYear(year) * monthlyDepreciation

    /** Accumulated depreciation booked through end of [year]. Never exceeds amount. */
    fun accumulatedDepreciationThroughYear(year: Int): Double {
        val acqYear = yearOf(acquisitionDate)
        if (year < acqYear) return 0.0
        var total = 0.0
        for (y in acqYear..year) total += depreciationForYear(y)
        // Months never exceed the useful life, so this cap only absorbs floating-point drift in
        // the summed monthly charges.
        return total.coerceAtMost(amount)
    }

    /** Net book value at end of [year] (= amount − accumulated, floored at 0). */
    fun netValueThroughYear(year: Int): Double =
        amount - accumulatedDepreciationThroughYear(year)
}
