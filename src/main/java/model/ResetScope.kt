package model

/** Specifies which time span a data reset covers. */
sealed class ResetScope {
    /** Covers everything. */
    object All : ResetScope()
    /** Covers the given calendar year. */
    data class ByYear(val year: Int) : ResetScope()
    /** Covers the given year+month (month is 1–12). */
    data class ByMonth(val year: Int, val month: Int) : ResetScope()
}
