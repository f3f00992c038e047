/*
 * Stores and reads EngagementHorsBilan records through Exposed, each public method running its
 * statement in its own suspended transaction through dbQuery. Rows are turned back into
 * EngagementHorsBilan by the private mapper, which rebuilds the type enum from its stored name, so
 * insert and update must keep writing type.name for reads to succeed.
 */
package repository

import db.table.EngagementsHorsBilanTable
import kotlinx.coroutines.Dispatchers
import model.EngagementHorsBilan
import model.EngagementType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class EngagementHorsBilanRepositoryImpl : EngagementHorsBilanRepository {

    /**
     * Runs the block inside newSuspendedTransaction on Dispatchers.IO, so each call commits or
     * rolls back on its own and the blocking JDBC work happens off the caller's thread.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Returns only rows for the given year, newest createdAt first, and an empty list when that
     * year has none.
     */
    override suspend fun getByYear(year: Int): List<EngagementHorsBilan> = dbQuery {
        EngagementsHorsBilanTable
            .selectAll()
            .where { EngagementsHorsBilanTable.year eq year }
            .orderBy(EngagementsHorsBilanTable.createdAt, SortOrder.DESC)
            .map { it.toEngagementHorsBilan() }
    }

    /**
     * Returns the generated id. year and createdAt are written only here, with createdAt taken
     * from the wall clock in milliseconds.
     */
    override suspend fun insert(item: EngagementHorsBilan): Int = dbQuery {
        EngagementsHorsBilanTable
            .insert {
                it[year]          = item.year
                it[type]          = item.type.name
                it[tiers]         = item.tiers
                it[description]   = item.description
                it[montantEstime] = item.montantEstime
                it[notes]         = item.notes
                it[createdAt]     = System.currentTimeMillis()
            }
            .get(EngagementsHorsBilanTable.id)
            .toInt()
    }

    override suspend fun update(item: EngagementHorsBilan) {
        dbQuery {
            // Leaves year and createdAt as first inserted. An id that matches no row changes
            // nothing and raises no error.
            EngagementsHorsBilanTable.update({ EngagementsHorsBilanTable.id eq item.id }) {
                it[type]          = item.type.name
                it[tiers]         = item.tiers
                it[description]   = item.description
                it[montantEstime] = item.montantEstime
                it[notes]         = item.notes
            }
            // Gives the block a Unit result instead of the affected-row count.
            Unit
        }
    }

    override suspend fun delete(id: Int) {
        dbQuery {
            EngagementsHorsBilanTable.deleteWhere { EngagementsHorsBilanTable.id eq id }
            Unit
        }
    }

    override suspend fun deleteByYear(year: Int) {
        dbQuery {
            EngagementsHorsBilanTable.deleteWhere { EngagementsHorsBilanTable.year eq year }
            Unit
        }
    }

    override suspend fun deleteAll() {
        dbQuery { EngagementsHorsBilanTable.deleteAll(); Unit }
    }

    /**
     * EngagementType.valueOf throws IllegalArgumentException if a stored type string is not the
     * exact name of a constant.
     */
    private fun ResultRow.toEngagementHorsBilan() = EngagementHorsBilan(
        id              = this[EngagementsHorsBilanTable.id],
        year            = this[EngagementsHorsBilanTable.year].toInt(),
        type            = EngagementType.valueOf(this[EngagementsHorsBilanTable.type]),
        tiers           = this[EngagementsHorsBilanTable.tiers],
        description     = this[EngagementsHorsBilanTable.description],
        montantEstime   = this[EngagementsHorsBilanTable.montantEstime].toDouble(),
        notes           = this[EngagementsHorsBilanTable.notes],
        createdAt       = this[EngagementsHorsBilanTable.createdAt].toLong()
    )
}
