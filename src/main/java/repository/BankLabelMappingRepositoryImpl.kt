/*
 * Stores bank-label mappings and their per-virtual-account percentage allocations in two Exposed
 * tables. Each public method runs in its own suspended transaction on the IO dispatcher through
 * dbQuery. upsert matches a row by normalized label and amount, then updates or inserts it and
 * replaces its allocation rows, so the mapping and its allocations are written together. Reads
 * turn rows into BankLabelMapping values through toMapping. Allocations come back as (virtual
 * account id, percent) pairs, either for one mapping or grouped by mapping id.
 */
package repository

import androidx.compose.runtime.internal.StabilityInferred
import db.table.BankLabelMappingAllocationsTable
import db.table.BankLabelMappingsTable
import kotlinx.coroutines.Dispatchers
import model.BankLabelMapping
import model.DonationCategory
import model.GlobalExpenseCategory
import model.RevenuDiversCategory
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

@StabilityInferred(parameters = 1)
class BankLabelMappingRepositoryImpl : BankLabelMappingRepository {
    /**
     * The block is not a suspend function, so it cannot suspend inside the transaction. Calls made
     * from one method share that method's transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T = newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getAll(): List<BankLabelMapping> = dbQuery {
        BankLabelMappingsTable.selectAll().map { it.toMapping() }
    }

    /**
     * Kotlin's singleOrNull gives null when no row matches and also when several rows match. In
     * either case the insert branch runs and adds a new row.
     */
    override suspend fun upsert(mapping: BankLabelMapping, allocations: List<Pair<Int, Double>>) = dbQuery {
        // Find existing by (normalizedLabel, amount) unique-ish key
        val existing = BankLabelMappingsTable
            .selectAll()
            .where {
                (BankLabelMappingsTable.normalizedLabel eq mapping.normalizedLabel) and
                    (BankLabelMappingsTable.amount eq mapping.amount)
            }
            .singleOrNull()

        // mappingId is the id of the updated row or the id generated by the insert. The allocation
        // rows below are keyed by it.
        val mappingId = if (existing != null) {
            val id = existing[BankLabelMappingsTable.id]
            BankLabelMappingsTable.update({ BankLabelMappingsTable.id eq id }) { stmt ->
                stmt[normalizedLabel] = mapping.normalizedLabel
                stmt[amount] = mapping.amount
                stmt[action] = mapping.action
                // Categories are stored by enum constant name and read back with valueOf in
                // toMapping. If a constant is renamed, older rows read as a null category.
                stmt[donationCategory] = mapping.donationCategory?.name
                stmt[expenseCategory] = mapping.expenseCategory?.name
                stmt[revenuDiversCategory] = mapping.revenuDiversCategory?.name
                stmt[donorId] = mapping.donorId
                stmt[text1] = mapping.text1
                stmt[text2] = mapping.text2
                stmt[projectLabel] = mapping.projectLabel
                stmt[isAnonymous] = mapping.isAnonymous
                stmt[lastUsedAt] = mapping.lastUsedAt
                stmt[lastTransactionDate] = mapping.lastTransactionDate
            }
            id
        } else {
            // The insert yields the database-generated id through the get call. That id is not
            // taken from mapping.id.
            BankLabelMappingsTable.insert { stmt ->
                stmt[normalizedLabel] = mapping.normalizedLabel
                stmt[amount] = mapping.amount
                stmt[action] = mapping.action
                stmt[donationCategory] = mapping.donationCategory?.name
                stmt[expenseCategory] = mapping.expenseCategory?.name
                stmt[revenuDiversCategory] = mapping.revenuDiversCategory?.name
                stmt[donorId] = mapping.donorId
                stmt[text1] = mapping.text1
                stmt[text2] = mapping.text2
                stmt[projectLabel] = mapping.projectLabel
                stmt[isAnonymous] = mapping.isAnonymous
                stmt[lastUsedAt] = mapping.lastUsedAt
                stmt[lastTransactionDate] = mapping.lastTransactionDate
            } get BankLabelMappingsTable.id
        }

        // Replace allocations for this mapping
        BankLabelMappingAllocationsTable.deleteWhere { BankLabelMappingAllocationsTable.mappingId eq mappingId }
        // Allocations are deleted before these inserts, so an empty list leaves the mapping with
        // no allocations. The percents are written as given, with no check that they add up to any
        // total.
        allocations.forEach { (vaId, percent) ->
            BankLabelMappingAllocationsTable.insert { stmt ->
                stmt[BankLabelMappingAllocationsTable.mappingId] = mappingId
                stmt[virtualAccountId] = vaId
                stmt[BankLabelMappingAllocationsTable.percent] = percent
            }
        }
    }

    /**
     * Returns an empty list when the mapping has no allocation rows.
     */
    override suspend fun getAllocations(mappingId: Int): List<Pair<Int, Double>> = dbQuery {
        BankLabelMappingAllocationsTable
            .selectAll()
            .where { BankLabelMappingAllocationsTable.mappingId eq mappingId }
            .map { it[BankLabelMappingAllocationsTable.virtualAccountId] to it[BankLabelMappingAllocationsTable.percent] }
    }

    /**
     * Mappings with no allocation rows are absent from the map rather than mapped to an empty
     * list.
     */
    override suspend fun getAllAllocations(): Map<Int, List<Pair<Int, Double>>> = dbQuery {
        BankLabelMappingAllocationsTable.selectAll()
            .groupBy { it[BankLabelMappingAllocationsTable.mappingId] }
            .mapValues { (_, rows) -> rows.map { it[BankLabelMappingAllocationsTable.virtualAccountId] to it[BankLabelMappingAllocationsTable.percent] } }
    }

    /**
     * A stored category name that matches no enum constant becomes null through runCatching
     * instead of throwing. A null column also stays null.
     */
    private fun ResultRow.toMapping() = BankLabelMapping(
        id = this[BankLabelMappingsTable.id],
        normalizedLabel = this[BankLabelMappingsTable.normalizedLabel],
        amount = this[BankLabelMappingsTable.amount],
        action = this[BankLabelMappingsTable.action],
        donationCategory = this[BankLabelMappingsTable.donationCategory]
            ?.let { runCatching { DonationCategory.valueOf(it) }.getOrNull() },
        expenseCategory = this[BankLabelMappingsTable.expenseCategory]
            ?.let { runCatching { GlobalExpenseCategory.valueOf(it) }.getOrNull() },
        revenuDiversCategory = this[BankLabelMappingsTable.revenuDiversCategory]
            ?.let { runCatching { RevenuDiversCategory.valueOf(it) }.getOrNull() },
        donorId = this[BankLabelMappingsTable.donorId],
        text1 = this[BankLabelMappingsTable.text1],
        text2 = this[BankLabelMappingsTable.text2],
        projectLabel = this[BankLabelMappingsTable.projectLabel],
        isAnonymous = this[BankLabelMappingsTable.isAnonymous],
        lastUsedAt = this[BankLabelMappingsTable.lastUsedAt],
        lastTransactionDate = this[BankLabelMappingsTable.lastTransactionDate],
    )
}
