/*
 * Declares suspend operations to read, upsert and delete annex declarations by year.
 */
package repository

import model.AnnexeDeclaration

interface AnnexeRepository {
    suspend fun getDeclaration(year: Int): AnnexeDeclaration?
    suspend fun upsertDeclaration(declaration: AnnexeDeclaration)
    suspend fun deleteDeclaration(year: Int)
    suspend fun deleteAllDeclarations()
}
