/*
 * Asynchronous generation of donation receipts, collection sheets, reports and other yearly
 * documents, each reporting a Boolean result.
 */
package service

interface PdfService {
    /**
     * The signature and stamp ids are optional and default to null, so callers can omit them.
     */
    suspend fun generateFiscalReceipt(donationId: Int, signatureId: Int? = null, stampId: Int? = null): Boolean
    suspend fun generateCollectionSheet(
        collectionId: Int,
        validator1SignatureId: Int? = null,
        validator2SignatureId: Int? = null,
        stampId: Int? = null
    ): Boolean
    suspend fun generateMonthlyReport(year: Int, month: Int): Boolean
    suspend fun generateAnnualReport(year: Int): Boolean
    suspend fun generateAnnualPackage(year: Int): Boolean
    suspend fun generateCashRegisterMonthly(registerId: Int, year: Int, month: Int): Boolean
    suspend fun generateRessourcesEtrangeres(year: Int): Boolean
    suspend fun generateAnnexe(year: Int): Boolean
}
