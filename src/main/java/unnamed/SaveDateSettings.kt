/*
 * Copies the current settings with the certification timestamp replaced, saves them, then
 * increments the alerts refresh key to signal a change.
 */
package unnamed

import androidx.compose.runtime.MutableState
import repository.SettingsRepository

internal suspend fun saveDateSettings(
    settingsRepo: SettingsRepository,
    dateMs: Long,
    alertsRefreshKey: MutableState<Int>
) {
    val currentSettings = settingsRepo.getSettings()
    val newSettings = currentSettings.copy(commissaireAuxComptesCertifiedAt = dateMs)
    settingsRepo.saveSettings(newSettings)
    alertsRefreshKey.value++
}
