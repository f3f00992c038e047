package service

import model.ExportType
import model.ResetScope

/**
 * Each export reports its outcome as a Boolean and takes a scope.
 */
interface ExcelExportService {
    /** Exporte les données du type [type] vers un fichier Excel. */
    suspend fun exportCategory(type: ExportType, scope: ResetScope): Boolean

    /**
     * Exports every data type under the given scope.
     */
    suspend fun exportAll(scope: ResetScope): Boolean

    /** Exporte le registre de caisse [registerId] vers un fichier Excel. */
    suspend fun exportCashRegister(registerId: Int, scope: ResetScope): Boolean

    /** Exporte tous les registres de caisse vers un fichier Excel. */
    suspend fun exportCashAll(scope: ResetScope): Boolean
}
