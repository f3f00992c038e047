@file:JvmName("ResetScopeKt")

package model

import java.util.Calendar

/**
 * Returns the half-open millisecond range [start, end) for a given scope.
 * For [ResetScope.All] the range is 0 to [Long.MAX_VALUE].
 */
fun ResetScope.toRange(): Pair<Long, Long> = when (this) {
    is ResetScope.All -> 0L to Long.MAX_VALUE

    is ResetScope.ByYear -> {
        val start = yearStart(year)
        start to yearStart(year + 1)
    }

    is ResetScope.ByMonth -> {
        val start = monthStart(year, month)
        // Advance one month, rolling over to next year if month == 12
        val nextYear  = if (month == 12) year + 1 else year
        // Month 12 wraps to month 1 of the next year.
        val nextMonth = if (month == 12) 1 else month + 1
        start to monthStart(nextYear, nextMonth)
    }
}

private fun yearStart(year: Int): Long {
    // Uses the default time zone, so bounds fall at local midnight.
    val c = Calendar.getInstance()
    c.set(year, Calendar.JANUARY, 1, 0, 0, 0)
    // getInstance keeps the current milliseconds, which set(...) leaves alone; clearing them keeps
    // bounds exact.
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

/** @param month 1–12 */
private fun monthStart(year: Int, month: Int): Long {
    val c = Calendar.getInstance()
    // Calendar months are zero-based, so month 1 becomes JANUARY.
    c.set(year, month - 1, 1, 0, 0, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}
