/*
 * Stores at most one annexe declaration per fiscal year in AnnexeDeclarationsTable, with the year
 * column as the key for reads, writes and deletes. Each public method runs its work through
 * dbQuery, so every call is its own transaction on the IO dispatcher. Rows become
 * AnnexeDeclaration objects through the private row mapper.
 */
package repository

import db.table.AnnexeDeclarationsTable
import kotlinx.coroutines.Dispatchers
import model.AnnexeDeclaration
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class AnnexeRepositoryImpl : AnnexeRepository {
    /**
     * Runs the block inside a new suspended Exposed transaction on Dispatchers.IO, so separate
     * calls do not share a transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getDeclaration(year: Int): AnnexeDeclaration? = dbQuery {
        // singleOrNull yields null both when no row has this year and when more than one row does.
        AnnexeDeclarationsTable.selectAll().where { AnnexeDeclarationsTable.year eq year }
            .singleOrNull()?.toDeclaration()
    }

    override suspend fun upsertDeclaration(declaration: AnnexeDeclaration) {
        dbQuery {
            // The forUpdate read locks the matching row until the transaction ends, where the
            // database supports row locks, so the choice between update and insert is made against
            // a held row.
            val existing = AnnexeDeclarationsTable.selectAll()
                .where { AnnexeDeclarationsTable.year eq declaration.year }
                .forUpdate().singleOrNull()
            val now = System.currentTimeMillis()
            // An existing row keeps its year and createdAt; only the four content fields and
            // updatedAt are rewritten.
            if (existing != null) {
                AnnexeDeclarationsTable.update({ AnnexeDeclarationsTable.year eq declaration.year }) {
                    it[activitesExercice] = declaration.activitesExercice
                    it[choixComptables] = declaration.choixComptables
                    it[remunerationsDirigeants] = declaration.remunerationsDirigeants
                    it[remunerationsDirigeantsNote] = declaration.remunerationsDirigeantsNote
                    it[updatedAt] = now
                }
            } else {
                // A new row gets the same timestamp for createdAt and updatedAt.
                AnnexeDeclarationsTable.insert {
                    it[year] = declaration.year
                    it[activitesExercice] = declaration.activitesExercice
                    it[choixComptables] = declaration.choixComptables
                    it[remunerationsDirigeants] = declaration.remunerationsDirigeants
                    it[remunerationsDirigeantsNote] = declaration.remunerationsDirigeantsNote
                    it[createdAt] = now
                    it[updatedAt] = now
                }
            }
        }
    }

    override suspend fun deleteDeclaration(year: Int) {
        dbQuery {
            AnnexeDeclarationsTable.deleteWhere { AnnexeDeclarationsTable.year eq year }
        }
    }

    override suspend fun deleteAllDeclarations() {
        dbQuery {
            AnnexeDeclarationsTable.deleteAll()
        }
    }

    private fun ResultRow.toDeclaration() = AnnexeDeclaration(
        year = this[AnnexeDeclarationsTable.year],
        activitesExercice = this[AnnexeDeclarationsTable.activitesExercice],
        choixComptables = this[AnnexeDeclarationsTable.choixComptables],
        remunerationsDirigeants = this[AnnexeDeclarationsTable.remunerationsDirigeants],
        remunerationsDirigeantsNote = this[AnnexeDeclarationsTable.remunerationsDirigeantsNote],
        createdAt = this[AnnexeDeclarationsTable.createdAt],
        updatedAt = this[AnnexeDeclarationsTable.updatedAt],
    )
}
