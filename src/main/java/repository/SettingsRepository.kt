/*
 * Loads and saves application settings as one AppSettings value.
 */
package repository

import model.AppSettings

interface SettingsRepository {
    suspend fun getSettings(): AppSettings
    suspend fun saveSettings(settings: AppSettings)
}
