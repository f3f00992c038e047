package repository

import model.Donor
import model.DonorType

interface DonorRepository {
    suspend fun getAll(): List<Donor>
    suspend fun getById(id: Int): Donor?
    suspend fun search(query: String): List<Donor>
    suspend fun filterByType(type: DonorType): List<Donor>
    /**
     * Lists donors with a fiscal receipt still pending. It pairs with markFiscalReceiptGenerated
     * on donations.
     */
    suspend fun getWithPendingFiscalReceipt(): List<Donor>
    suspend fun insert(donor: Donor): Int
    suspend fun update(donor: Donor)
    suspend fun delete(id: Int)

    /** Returns total number of donors. */
    suspend fun count(): Long

    /** Supprime tous les donateurs associés à un import donné. */
    suspend fun deleteByBatch(batchId: Int)

    /** Supprime tous les donateurs. */
    suspend fun deleteAll()

    /** Supprime les donateurs dans la plage de dates donnée. */
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
}
