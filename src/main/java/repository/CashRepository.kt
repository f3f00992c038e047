/*
 * Declares suspend operations on poles, cash registers and their movements. A register can be
 * renamed, closed for a month given as a string, reopened or deleted. Its budget can be allocated
 * from a source account, reset, or returned as (Int, amount) pairs, and its budget sources can be
 * listed. Movements can be listed whole or by year and month, or summed per month of a year into a
 * nested map. They can also be summed before a millisecond instant as a pair. Balances are
 * available per register or as a total.
 */
package repository

import model.CashBudgetSource
import model.CashMovement
import model.CashRegister
import model.Pole

interface CashRepository {
    suspend fun getAllPoles(): List<Pole>
    suspend fun insertPole(pole: Pole): Int
    suspend fun getAllRegisters(): List<CashRegister>
    suspend fun getRegisterById(id: Int): CashRegister?
    suspend fun insertRegister(register: CashRegister): Int
    suspend fun updateRegisterName(id: Int, name: String)
    suspend fun closeRegister(id: Int, month: String)
    suspend fun allocateBudget(registerId: Int, amount: Double, sourceAccountId: Int)
    suspend fun resetBudget(registerId: Int)
    suspend fun returnBudget(registerId: Int, allocations: List<Pair<Int, Double>>)
    suspend fun getBudgetSources(registerId: Int): List<CashBudgetSource>
    suspend fun deleteRegister(id: Int)
    suspend fun deleteAllCashData()
    suspend fun getMovements(registerId: Int): List<CashMovement>
    suspend fun getMovementsByMonth(registerId: Int, year: Int, month: Int): List<CashMovement>
    suspend fun sumMovementsByMonthForYear(year: Int): Map<Int, Map<String, Double>>
    suspend fun sumMovementsBefore(registerId: Int, beforeMs: Long): Pair<Double, Double>
    suspend fun insertMovement(movement: CashMovement): Int
    suspend fun deleteMovement(id: Int)
    suspend fun computeBalance(registerId: Int): Double
    suspend fun getTotalBalance(): Double
    suspend fun reopenRegister(id: Int)
}
