/*
 * Lays out the cotisations screen's three action buttons inside a flow row: export, reset and new
 * cotisation. Each button only changes MutableState flags owned by the caller, so whoever reads
 * those flags decides what dialog or form to show. Reset and new cotisation are enabled only when
 * canWrite(AppCategory.COTISATIONS) allows it. The label composables just read text from
 * AppStrings.
 */
package ui.screen

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import auth.canWrite
import i18n.AppStrings
import model.AppCategory
import model.Cotisation
import ui.component.AmanahOutlinedButton
import ui.component.AmanahResetButton

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CotisationsScreenButtons(
    strings: AppStrings,
    formInstanceKey: MutableState<Int>,
    editCotisation: MutableState<Cotisation?>,
    showForm: MutableState<Boolean>,
    showResetDialog: MutableState<Boolean>,
    showExportDialog: MutableState<Boolean>
) {
    // Export is never gated by canWrite.
    AmanahOutlinedButton(onClick = { showExportDialog.value = true }) {
        ExportButtonLabel(strings)
    }
    // Disabled without write access to cotisations. A click only sets showResetDialog to true and
    // never clears it.
    AmanahResetButton(onClick = { showResetDialog.value = true }, enabled = canWrite(AppCategory.COTISATIONS)) {
        ResetButtonLabel(strings)
    }
    // Opens an empty form; bumping the key forces a fresh form instance
    Button(
        onClick = {
            editCotisation.value = null
            showForm.value       = true
            formInstanceKey.value += 1
        },
        enabled = canWrite(AppCategory.COTISATIONS)
    ) {
        FormButtonLabel(strings)
    }
}

@Composable
private fun ExportButtonLabel(strings: AppStrings) = Text(strings.exportExcel)

@Composable
private fun ResetButtonLabel(strings: AppStrings) = Text(strings.resetButton)

@Composable
private fun FormButtonLabel(strings: AppStrings) = Text(strings.newCotisation)
