package repository

import model.Donation

interface DonationRepository {
    suspend fun getAll(): List<Donation>
    suspend fun getById(id: Int): Donation?
    suspend fun getByDonor(donorId: Int): List<Donation>
    suspend fun getByMonth(year: Int, month: Int): List<Donation>
    suspend fun getByYear(year: Int): List<Donation>
    /**
     * getCashToDeposit lists the donations that sumCashToDeposit totals. They are separate calls,
     * so the list and the sum are read independently.
     */
    suspend fun getCashToDeposit(): List<Donation>
    suspend fun insert(donation: Donation): Int
    suspend fun update(donation: Donation)
    /**
     * depositDate is a Long timestamp, like the bounds of deleteByDateRange.
     */
    suspend fun markDeposited(id: Int, depositDate: Long)
    suspend fun delete(id: Int)
    suspend fun sumByMonth(year: Int, month: Int): Double
    suspend fun sumCashToDeposit(): Double
    /** Sum of donations whose donor has foreignOriginFunds = true for a given year. */
    suspend fun sumForeignOriginByYear(year: Int): Double

    /**
     * Liste détaillée des dons d'une année dont le donateur a foreignOriginFunds = true.
     */
    suspend fun getForeignOriginByYear(year: Int): List<Donation>

    /**
     * Marque le don comme ayant son attestation fiscale générée.
     */
    suspend fun markFiscalReceiptGenerated(id: Int)

    /**
     * Returns distinct non-null project labels from all donations.
     */
    suspend fun getDistinctProjectLabels(): List<String>

    /** Supprime tous les dons associés à un import donné. */
    suspend fun deleteByBatch(batchId: Int)

    /** Supprime tous les dons. */
    suspend fun deleteAll()

    /** Supprime les dons dont la date est dans la plage. */
    suspend fun deleteByDateRange(startMs: Long, endMs: Long)
}
