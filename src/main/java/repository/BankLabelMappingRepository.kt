package repository

import model.BankLabelMapping

/**
 * Each allocation is an (id, percentage) pair belonging to one label rule.
 */
interface BankLabelMappingRepository {
    suspend fun getAll(): List<BankLabelMapping>

    /**
     * Insert or update [mapping], together with its [allocations]
     * (id, percentage) pairs.
     */
    suspend fun upsert(mapping: BankLabelMapping, allocations: List<Pair<Int, Double>> = emptyList())

    /** Allocations for a single rule. */
    suspend fun getAllocations(mappingId: Int): List<Pair<Int, Double>>

    /** All allocations indexed by rule id. */
    suspend fun getAllAllocations(): Map<Int, List<Pair<Int, Double>>>
}
