package service

/**
 * The outcome is reported only as a Boolean, with no error detail.
 */
interface FecExportService {
    /**
     * Génère le FEC pour l'exercice [year].
     */
    suspend fun exportFec(year: Int): Boolean
}
