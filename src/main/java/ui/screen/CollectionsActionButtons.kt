/*
 * Renders the action buttons of the collections screen. None of them does work itself: each button
 * only writes the shared MutableState values that its caller owns and reads. Export and reset
 * raise their dialog flags. The two create buttons open the collection form in create mode, in
 * fundraiser or plain mode.
 */
package ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import auth.canWrite

import i18n.AppStrings

import model.AppCategory
import model.MosqueeCollection

import ui.component.AmanahOutlinedButton
import ui.component.AmanahResetButton

/** Action buttons row of [CollectionsScreen]: the content of its FlowRow, called as `invoke(this)`. */
@OptIn(ExperimentalLayoutApi::class)
internal class CollectionsActionButtons(
    private val showExportDialog: MutableState<Boolean>,
    private val strings: AppStrings,
    private val showResetDialog: MutableState<Boolean>,
    private val editCollection: MutableState<MosqueeCollection?>,
    private val isFundraiser: MutableState<Boolean>,
    private val showForm: MutableState<Boolean>,
    private val formInstanceKey: MutableState<Int>,
) {
    /**
     * The reset button and both create buttons are enabled only when
     * canWrite(AppCategory.COLLECTIONS) allows it. The export button passes no enabled flag.
     */
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        AmanahOutlinedButton(
            onClick = { showExportDialog.value = true },
            label = CollectionsExportButtonLabel(strings),
        )
        // This button only raises showResetDialog, so a reset depends on whoever handles that
        // dialog.
        AmanahResetButton(
            onClick = { showResetDialog.value = true },
            enabled = canWrite(AppCategory.COLLECTIONS),
            label = CollectionsResetButtonLabel(strings),
        )
        // The border and the content colour use the same green, which sets the fundraiser button
        // apart from the filled plain-collection button.
        val greenBorder = BorderStroke(1.dp, Color(0xFF2E7D32))
        // Clearing editCollection means the form opens with no collection to edit. Incrementing
        // formInstanceKey gives each open a new value (for example 3 becomes 4), so a form keyed
        // on it can start fresh even if showForm was already true.
        OutlinedButton(
            onClick = {
                editCollection.value = null
                isFundraiser.value = true
                showForm.value = true
                formInstanceKey.value++
            },
            enabled = canWrite(AppCategory.COLLECTIONS),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color.White,
                contentColor = Color(0xFF2E7D32),
            ),
            border = greenBorder,
        ) { Text(CollectionsNewFundraiserButtonLabel(strings)) }
        // This is the same sequence as the fundraiser button, except that isFundraiser is set to
        // false.
        Button(
            onClick = {
                editCollection.value = null
                isFundraiser.value = false
                showForm.value = true
                formInstanceKey.value++
            },
            enabled = canWrite(AppCategory.COLLECTIONS),
        ) { Text(CollectionsNewCollectionButtonLabel(strings)) }
    }
}
