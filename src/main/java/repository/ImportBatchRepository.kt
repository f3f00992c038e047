package repository

import model.ImportBatch

interface ImportBatchRepository {
    /** Retourne l'id du lot créé. */
    suspend fun insert(batch: ImportBatch): Int

    suspend fun getAll(): List<ImportBatch>

    suspend fun delete(id: Int)

    /**
     * Removes every batch, unlike delete, which targets one id.
     */
    suspend fun deleteAll()
}
