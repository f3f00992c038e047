package service

/**
 * Sauvegarde et restauration des données. L'import ne fait que préparer la restauration :
 * elle est appliquée au prochain démarrage par DatabaseFactory.checkAndApplyPendingRestore.
 */
interface BackupService {
    suspend fun exportBackup(): Boolean
    suspend fun importBackup(): Boolean
}
