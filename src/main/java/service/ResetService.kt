/*
 * Declares suspending reset operations, one per module, plus a combined resetAll, so callers must
 * invoke them from a coroutine or another suspend function.
 */
package service

import model.ResetScope

/**
 * Per-module reset operations, each limited to the given [ResetScope].
 */
interface ResetService {
    suspend fun resetAll(scope: ResetScope)
    suspend fun resetDonations(scope: ResetScope)
    suspend fun resetCotisations(scope: ResetScope)
    suspend fun resetCollections(scope: ResetScope)
    suspend fun resetServices(scope: ResetScope)
    suspend fun resetGoods(scope: ResetScope)
    suspend fun resetExpenses(scope: ResetScope)
    suspend fun resetLoans(scope: ResetScope)
    suspend fun resetPledges(scope: ResetScope)
    suspend fun resetRevenusDivers(scope: ResetScope)
    suspend fun resetDonors(scope: ResetScope)
    /**
     * Takes no ResetScope, unlike most operations here, so it cannot be narrowed to a scope.
     */
    suspend fun resetCash()
    suspend fun resetSubventions(scope: ResetScope)
    suspend fun resetImmobilisations(scope: ResetScope)
    suspend fun resetBenevolat(scope: ResetScope)
    suspend fun resetLegs(scope: ResetScope)
    suspend fun resetAnnexe(scope: ResetScope)
    /**
     * Like resetCash, takes no ResetScope argument.
     */
    suspend fun resetBankReconciliation()
}
