/*
 * Composables for the strips drawn above the screens, each built on BannerRow. UpdateBanner runs
 * its check once and shows a strip only for an available update. LicenseWarningBanner shows the
 * time left on an activated licence. GlobalAlertsBanner loads the dashboard alerts again each time
 * alertsRefreshKey changes and keeps only the global types. Each kept alert gets a strip whose
 * action navigates, opens a certification-date dialog, or saves the current year's declaration.
 * Both saves receive alertsRefreshKey.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import i18n.LocalStrings
import java.util.Calendar
import kotlinx.coroutines.launch
import model.Alert
import model.AlertType
import model.GLOBAL_BANNER_ALERT_TYPES
import repository.DashboardRepository
import repository.SettingsRepository
import ui.component.formatDate
import ui.screen.parseDateInput

/** A line above the screens: [text] and, when given, one action. */
@Composable
private fun BannerRow(text: String, color: Color, action: String? = null, onAction: () -> Unit = {}) {
    // Every banner row carries the same test tag, so tests can find all banners by one tag.
    Row(
        Modifier.fillMaxWidth().background(color).padding(horizontal = 12.dp, vertical = 4.dp).testTag("banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the free width and pushes the action to the right end. The
        // text colour is fixed, like the backgrounds, instead of following the theme.
        Text(text, modifier = Modifier.weight(1f), color = Color.Black)
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}

/** Shown when the update feed names a newer version; the action opens its download address. */
@Composable
internal fun UpdateBanner(checkForUpdate: suspend () -> UpdateCheckOutcome = CheckForUpdate()) {
    val strings = LocalStrings.current
    var outcome by remember { mutableStateOf<UpdateCheckOutcome?>(null) }
    // Keyed on Unit, so the check runs once each time the banner enters composition.
    LaunchedEffect(Unit) { outcome = checkForUpdate() }
    // While the check runs, and for any outcome other than Available, the function returns and
    // draws nothing.
    val available = outcome as? UpdateCheckOutcome.Available ?: return
    BannerRow("${strings.updateAvailablePrefix} (${available.info.latestVersion})", Color(0xFFBBDEFB), strings.updateNowAction) {
        // Any failure to open the browser is swallowed, with no message.
        runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(available.info.downloadUrl)) }
    }
}

/** The licence warning near its end: the time left. */
@Composable
internal fun LicenseWarningBanner(state: LicenseState) {
    // Both flags are required: an inactive licence shows no warning even if showWarning is set.
    if (state.activated && state.showWarning) {
        BannerRow(LocalStrings.current.licenseExpiresIn.format(state.remainingDisplay), Color(0xFFFFE0B2))
    }
}

/**
 * The alerts of [GLOBAL_BANNER_ALERT_TYPES], on every screen, reloaded when [alertsRefreshKey]
 * changes: the bank statement reminder opens the statement import, the CAC thresholds ask the
 * certification date, the foreign funding threshold records this year's declaration.
 */
@Composable
internal fun GlobalAlertsBanner(
    dashboardRepo: DashboardRepository?,
    settingsRepo: SettingsRepository,
    alertsRefreshKey: MutableState<Int>,
    onNavigate: (Screen) -> Unit,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    var alerts by remember { mutableStateOf<List<Alert>>(emptyList()) }
    var certifyDate by remember { mutableStateOf<String?>(null) }
    // A null dashboardRepo or an exception from getStats gives an empty list, which hides every
    // global banner.
    LaunchedEffect(alertsRefreshKey.value) {
        alerts = runCatching { dashboardRepo?.getStats()?.alerts.orEmpty() }.getOrDefault(emptyList())
            .filter { it.type in GLOBAL_BANNER_ALERT_TYPES }
    }
    // Each kept alert draws its own row. Any type not named in the first two branches falls to the
    // declaration action.
    alerts.forEach { alert ->
        when (alert.type) {
            AlertType.BANK_STATEMENT_REMINDER ->
                BannerRow(alert.message, Color(0xFFFFF9C4), strings.globalBankImportAction) { onNavigate(Screen.BankReconciliation) }
            AlertType.CAC_THRESHOLD_DONATIONS, AlertType.CAC_THRESHOLD_FOREIGN ->
                BannerRow(alert.message, Color(0xFFFFE0B2), strings.globalCacCertifyAction) { certifyDate = formatDate(System.currentTimeMillis()) }
            else ->
                BannerRow(alert.message, Color(0xFFFFE0B2), strings.globalForeignFundingDeclareAction) {
                    // The year is read when the action is clicked, not when the alert was loaded.
                    scope.launch { saveYearSettings(settingsRepo, Calendar.getInstance().get(Calendar.YEAR), alertsRefreshKey) }
                }
        }
    }
    // A non-null certifyDate holds the dialog's text. Typing writes back into it, and parsing runs
    // again on each recomposition.
    certifyDate?.let { text ->
        val parsed = parseDateInput(text)
        // Confirm is enabled only when the text parses, which is what parsed!! relies on. The
        // dialog is closed before the save is launched.
        AlertDialog(
            onDismissRequest = { certifyDate = null },
            title = { Text(strings.cacCertifyDialogTitle) },
            text = { OutlinedTextField(text, { certifyDate = it }, label = { Text(strings.cacCertificationDateLabel) }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = parsed != null, onClick = {
                    certifyDate = null
                    scope.launch { saveDateSettings(settingsRepo, parsed!!, alertsRefreshKey) }
                }) { Text(strings.cacCertifyConfirmButton) }
            },
            dismissButton = { TextButton(onClick = { certifyDate = null }) { Text(strings.cancel) } },
        )
    }
}
