package model

/**
 * Dates are epoch milliseconds; every Calendar here uses the default time zone, so month
 * boundaries follow the device's zone.
 */
data class LegsDonation(
    val id: Int = 0,
    val type: LegsType,
    val libelle: String,
    val donateurTestateur: String,
    val dateReception: Long,
    val valeur: Double,
    val avecStipulationFondsPropres: Boolean = false,
    val dureeUsufruitMois: Int? = null,
    val virtualAccountId: Int? = null,
    val dateCession: Long? = null,
    val prixCession: Double? = null,
    val isForeignOrigin: Boolean = false,
    val clauseInalienabilite: Boolean = false,
    val dureeInalienabiliteMois: Int? = null,
    val notes: String? = null,
    val createdAt: Long = 0L
) {
    val isCede: Boolean get() = dateCession != null

    /**
     * Number of months elapsed from [dateReception] up to [asOfMs], clamped to
     * the usufruit's total duration. Returns 0 when [dureeUsufruitMois] is null
     * or [asOfMs] falls before the reception month. Counting starts AT the receipt month:
     * a donation received in January reads 1 month after 20 days, not 0.
     */
    private fun monthsElapsedSince(startMs: Long, asOfMs: Long): Int {
        val d0 = java.util.Calendar.getInstance().apply { timeInMillis = startMs }
        val d1 = java.util.Calendar.getInstance().apply { timeInMillis = asOfMs }
        // Only year and month fields count, never the day; e.g. 15 Jan 2023 to 31 Mar 2023 gives
        // 0*12 + 2 + 1 = 3.
        val diff = (d1.get(java.util.Calendar.YEAR) - d0.get(java.util.Calendar.YEAR)) * 12 +
                (d1.get(java.util.Calendar.MONTH) - d0.get(java.util.Calendar.MONTH)) + 1
        // A null duration makes the upper bound 0, so the result is 0; dates before receipt give a
        // negative diff, clamped to 0.
        return diff.coerceIn(0, dureeUsufruitMois ?: 0)
    }

    /**
     * Amount amortized inside calendar year [year] for a temporary usufruit.
     * Monthly amortization (valeur / durée) is computed on elapsed months within
     * that calendar year. No month = no amortization.
     */
    fun amortissementDuAnneeYear(year: Int): Double {
        // This check also keeps the division by the duration below from dividing by zero.
        if (type != LegsType.DONATION_TEMPORAIRE_USUFRUIT || dureeUsufruitMois == null || dureeUsufruitMois <= 0) return 0.0
        val startOfYear = java.util.Calendar.getInstance().apply {
            set(year, java.util.Calendar.JANUARY, 1, 0, 0, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        val endOfYear = java.util.Calendar.getInstance().apply {
            set(year, java.util.Calendar.DECEMBER, 31, 23, 59, 59)
            set(java.util.Calendar.MILLISECOND, 999)
        }.timeInMillis
        if (endOfYear < dateReception) return 0.0

        // E.g. valeur 12000 over 24 months gives 500 per month.
        val monthlyAmort = valeur / dureeUsufruitMois.toDouble()
        // Months elapsed strictly before the beginning of this year (baseline for the delta)
        val monthsBefore = if (startOfYear <= dateReception) 0
            else monthsElapsedSince(dateReception, startOfYear - 1)
        // Months elapsed through the end of this year, capped at the usufruit end
        val takeThroughMs = minOf(endOfYear, asOfEndOfUsufruit())
        val monthsThrough = monthsElapsedSince(dateReception, takeThroughMs)
        val monthsInYear = (monthsThrough - monthsBefore).coerceAtLeast(0)
        // Received March 2023 for 24 months: 2023 counts 10 months, 2024 counts 12, 2025 counts 2
        // (25 clamped to 24), totalling 24.
        return monthsInYear * monthlyAmort
    }

    private fun asOfEndOfUsufruit(): Long {
        if (dureeUsufruitMois == null) return dateReception
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = dateReception }
        // Calendar.add keeps the day within the target month, so 31 Jan plus 1 month lands on the
        // last day of February.
        cal.add(java.util.Calendar.MONTH, dureeUsufruitMois)
        return cal.timeInMillis
    }

    /** Cumulative amount amortized through the end of year [year]. */
    fun amortissementCumuleThroughYear(year: Int): Double {
        if (type != LegsType.DONATION_TEMPORAIRE_USUFRUIT) return 0.0
        var sum = 0.0
        val startYear = java.util.Calendar.getInstance().apply { timeInMillis = dateReception }
            .get(java.util.Calendar.YEAR)
        if (year < startYear) return 0.0
        for (y in startYear..year) sum += amortissementDuAnneeYear(y)
        // The sum of yearly shares is capped at the donated value.
        return sum.coerceAtMost(valeur)
    }

    /** Cumulative amount amortized as of [asOfMs] (defaults to now). */
    fun amortissementCumuleAsOf(asOfMs: Long = System.currentTimeMillis()): Double {
        if (type != LegsType.DONATION_TEMPORAIRE_USUFRUIT || dureeUsufruitMois == null || dureeUsufruitMois <= 0) return 0.0
        val monthlyAmort = valeur / dureeUsufruitMois.toDouble()
        return monthsElapsedSince(dateReception, asOfMs) * monthlyAmort
    }
}
