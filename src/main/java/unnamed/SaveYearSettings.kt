/*
 * Adds a year to the declared foreign-funding years, saves the settings, then increments the
 * alerts refresh key.
 */
package unnamed

import androidx.compose.runtime.MutableState
import repository.SettingsRepository

internal suspend fun saveYearSettings(settingsRepo: SettingsRepository, year: Int, alertsRefreshKey: MutableState<Int>) {
    val currentSettings = settingsRepo.getSettings()
    // The updated settings build on the freshly loaded copy, not on stale state.
    val newSettings = currentSettings.copy(declaredForeignFundingYears = currentSettings.declaredForeignFundingYears + year)
    settingsRepo.saveSettings(newSettings)
    alertsRefreshKey.value++
}
