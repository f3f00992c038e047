package service

/**
 * The method suspends, so callers must run it from a coroutine.
 */
interface OcrExtractionService {
    /**
     * Tente d'extraire les champs d'une facture (montant, date, fournisseur) à partir du fichier
     * indiqué.
     */
    suspend fun extractSuggestions(filePath: String): InvoiceSuggestion?
}
