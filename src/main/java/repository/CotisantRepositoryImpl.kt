/*
 * Reads and maintains the member table with Exposed, and every public method runs its queries
 * inside one suspended transaction on the IO dispatcher. The listing computes each member's
 * cotisation total and count in a separate grouped query, then merges them into the member rows in
 * memory. Members are looked up by first and last name ignoring case, and a member is created when
 * none matches. Orphan cleanup removes members that no cotisation references.
 */
package repository

import db.table.CotisantsTable
import db.table.CotisationsTable
import kotlinx.coroutines.Dispatchers
import model.Cotisant
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.notInList
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.lowerCase
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class CotisantRepositoryImpl : CotisantRepository {

    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * A null grouped sum becomes 0.0, and the merged list comes back sorted by last name.
     */
    override suspend fun getAll(): List<Cotisant> = dbQuery {
        // Per-member cotisation total and count, computed in a separate grouped query
        val stats = CotisationsTable
            .select(
                CotisationsTable.memberId,
                CotisationsTable.amount.sum(),
                CotisationsTable.id.count()
            )
            .where { CotisationsTable.memberId.isNotNull() }
            .groupBy(CotisationsTable.memberId)
            .associate { row ->
                row[CotisationsTable.memberId] as Int to Pair(
                    row[CotisationsTable.amount.sum()] ?: 0.0,
                    row[CotisationsTable.id.count()].toInt()
                )
            }

        CotisantsTable
            .selectAll()
            .orderBy(CotisantsTable.lastName)
            .map { row ->
                val cotisant = row.toCotisant()
                // A member with no cotisation gets total 0.0 and count 0 instead of being dropped
                // from the list.
                val (total, count) = stats[cotisant.id] ?: (0.0 to 0)
                cotisant.copy(totalCotisations = total, cotisationCount = count)
            }
    }

    /**
     * Returns null when no row has this id; unlike getAll, the total and count are not filled in
     * here.
     */
    override suspend fun getById(id: Int): Cotisant? = dbQuery {
        CotisantsTable.selectAll()
            .where { CotisantsTable.id eq id }
            .singleOrNull()
            ?.toCotisant()
    }

    /**
     * Matching ignores case but the insert stores the names as given; e.g. Jean/DUPONT finds a
     * stored jean/Dupont and returns its id.
     */
    override suspend fun findOrCreate(firstName: String, lastName: String): Int = dbQuery {
        val fn = firstName.lowercase()
        val ln = lastName.lowercase()
        val existing = CotisantsTable.selectAll()
            .where {
                (CotisantsTable.firstName.lowerCase() eq fn) and
                (CotisantsTable.lastName.lowerCase() eq ln)
            }
            // Verrouille la ligne lue (SELECT ... FOR UPDATE).
            .forUpdate()
            .singleOrNull()
        if (existing != null) {
            existing[CotisantsTable.id]
        } else {
            CotisantsTable.insert {
                it[CotisantsTable.firstName] = firstName
                it[CotisantsTable.lastName] = lastName
                it[CotisantsTable.createdAt] = System.currentTimeMillis()
            }[CotisantsTable.id]
        }
    }

    override suspend fun deleteOrphans(): Int = dbQuery {
        // Collecte les IDs toujours référencés par au moins une cotisation.
        val usedIds = CotisationsTable
            .select(CotisationsTable.memberId)
            .where { CotisationsTable.memberId.isNotNull() }
            .mapNotNull { it[CotisationsTable.memberId] }
            .toSet()
        // Supprime tout ce qui n'est pas dans usedIds (liste factice [-1] si vide)
        CotisantsTable.deleteWhere {
            // With no referenced IDs, every member whose id is not -1 is deleted; the returned Int
            // is the number of deleted rows.
            id notInList usedIds.ifEmpty { listOf(-1) }
        }
    }

    /**
     * Maps only the four stored columns; getAll adds the cotisation statistics afterwards.
     */
    private fun ResultRow.toCotisant() = Cotisant(
        id = this[CotisantsTable.id],
        firstName = this[CotisantsTable.firstName],
        lastName = this[CotisantsTable.lastName],
        createdAt = this[CotisantsTable.createdAt]
    )
}
