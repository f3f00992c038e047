package repository

import model.FiscalYearClosure

/** Repository for fiscal year closure management */
interface FiscalYearRepository {
    suspend fun getAll(): List<FiscalYearClosure>
    /**
     * A null result means the given year has no closure record.
     */
    suspend fun getClosure(year: Int): FiscalYearClosure?
    /**
     * Closes a fiscal year with its closure date and carried-forward balance.
     */
    suspend fun closeYear(year: Int, closureDate: Long, reportANouveau: Double)
    /**
     * Locks a fiscal year.
     */
    suspend fun lockYear(year: Int)
    suspend fun isDateLocked(dateMs: Long): Boolean
}
