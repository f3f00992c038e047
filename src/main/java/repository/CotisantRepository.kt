package repository

import model.Cotisant

interface CotisantRepository {
    suspend fun getAll(): List<Cotisant>
    suspend fun getById(id: Int): Cotisant?
    /**
     * Trouve ou crée un cotisant avec le couple (prénom, nom).
     * @return l'id du cotisant trouvé ou créé
     */
    suspend fun findOrCreate(firstName: String, lastName: String): Int
    /**
     * The Int return lets callers report how many rows went.
     */
    suspend fun deleteOrphans(): Int
}
