/*
 * Stores and reads PartieLiee rows in PartiesLieesTable through Exposed. Each public method runs
 * one SQL statement inside its own suspended transaction. Reads filter by year and return rows
 * newest first by createdAt, turned into objects by toPartieLiee. Inserts set createdAt from the
 * clock, and updates never change year or createdAt.
 */
package repository

import db.table.PartiesLieesTable
import model.PartieLiee
import kotlinx.coroutines.Dispatchers
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

class PartieLieeRepositoryImpl : PartieLieeRepository {
    /**
     * Runs the block in a new suspended transaction on Dispatchers.IO, which keeps blocking JDBC
     * work off the caller's thread. Two repository calls made one after another therefore run in
     * separate transactions.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getByYear(year: Int): List<PartieLiee> = dbQuery {
        PartiesLieesTable.selectAll()
            .where { PartiesLieesTable.year eq year }
            .orderBy(PartiesLieesTable.createdAt, SortOrder.DESC)
            .map { toPartieLiee(it) }
    }

    /**
     * Returns the id the database generates for the new row. item.id and item.createdAt are
     * ignored, so getByYear orders rows by the time each insert ran.
     */
    override suspend fun insert(item: PartieLiee): Int = dbQuery {
        PartiesLieesTable.insert {
            it[year] = item.year
            it[tiers] = item.tiers
            it[nature] = item.nature
            it[montant] = item.montant
            it[notes] = item.notes
            it[createdAt] = System.currentTimeMillis()
        }[PartiesLieesTable.id]
    }

    /**
     * Matches the row by item.id. If no row has that id, nothing changes and no error is raised.
     */
    override suspend fun update(item: PartieLiee) {
        dbQuery {
            PartiesLieesTable.update({ PartiesLieesTable.id eq item.id }) {
                it[tiers] = item.tiers
                it[nature] = item.nature
                it[montant] = item.montant
                it[notes] = item.notes
            }
        }
    }

    override suspend fun delete(id: Int) {
        dbQuery { PartiesLieesTable.deleteWhere { PartiesLieesTable.id eq id } }
    }

    /**
     * Deletes every row for the year. A year with no rows is a no-op.
     */
    override suspend fun deleteByYear(year: Int) {
        dbQuery { PartiesLieesTable.deleteWhere { PartiesLieesTable.year eq year } }
    }

    override suspend fun deleteAll() {
        dbQuery { PartiesLieesTable.deleteAll() }
    }

    private fun toPartieLiee(row: ResultRow) = PartieLiee(
        id = row[PartiesLieesTable.id],
        year = row[PartiesLieesTable.year],
        tiers = row[PartiesLieesTable.tiers],
        nature = row[PartiesLieesTable.nature],
        montant = row[PartiesLieesTable.montant],
        notes = row[PartiesLieesTable.notes],
        createdAt = row[PartiesLieesTable.createdAt],
    )
}
