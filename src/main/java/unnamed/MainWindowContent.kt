/*
 * Holds the window's top-level UI: a key handler that switches the shared search panel mode, the
 * root composable, and the database error screen. The root composable creates its states once and
 * hands the same objects to MainSurface. Any composable holding one of those objects therefore
 * sees a write made elsewhere, such as the error screen's Retry increment.
 */
package unnamed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import db.DbMode
import i18n.LocalStrings
import kotlin.jvm.internal.Ref
import ui.component.SearchPanelMode

/**
 * Window shortcuts: Ctrl+F searches the page, Ctrl+Shift+F the whole program, Escape closes the
 * open search panel.
 */
internal fun previewKeyEventHandler(searchPanelMode: MutableState<SearchPanelMode>): (KeyEvent) -> Boolean = { event ->
    val ctrl = event.isCtrlPressed || event.isMetaPressed
    when {
        // Only key-down acts, so the key-up of Ctrl+F or Escape is passed on instead of firing a
        // second time.
        event.type != KeyEventType.KeyDown -> false
        // Meta counts as Ctrl, and Shift picks global over page search, so Ctrl+Shift+F sets
        // GLOBAL and Ctrl+F sets PAGE.
        ctrl && event.key == Key.F -> {
            searchPanelMode.value = if (event.isShiftPressed) SearchPanelMode.GLOBAL else SearchPanelMode.PAGE
            // Returning true consumes the event, so it goes no further.
            true
        }
        // Escape is consumed only while a panel is open. With NONE it falls through to false and
        // other handlers still receive it.
        event.key == Key.Escape && searchPanelMode.value != SearchPanelMode.NONE -> {
            searchPanelMode.value = SearchPanelMode.NONE
            true
        }
        else -> false
    }
}

/**
 * The window's content: the states that the database error screen and the licence gate share,
 * in the theme, then [MainSurface].
 */
@Composable
internal fun MainWindowContent(licenseState: Ref.ObjectRef<LicenseState>, searchPanelMode: MutableState<SearchPanelMode>) {
    // remember keeps these across recompositions, so the saved mode and the licence flag are read
    // only on first composition.
    val dbError = remember { mutableStateOf<String?>(null) }
    val retryKey = remember { mutableStateOf(0) }
    val currentMode = remember { mutableStateOf(readSavedDbMode()) }
    // Copied from the licence state once, so later changes to licenseState.element show here only
    // if something writes this state.
    val licenseActivated = remember { mutableStateOf(licenseState.element.activated) }
    val showResetLocalConfirm = remember { mutableStateOf(false) }
    MaterialTheme {
        MainSurface(dbError, retryKey, currentMode, licenseActivated, showResetLocalConfirm, licenseState, searchPanelMode)
    }
}

/** The label of the button that deletes the local database. */
@Composable
internal fun ResetButtonLabel() {
    Text(LocalStrings.current.resetButton)
}

/**
 * The database did not start: its message, Retry (runs the start again), and for a local database
 * the reset, behind a confirmation.
 */
@Composable
internal fun DatabaseErrorScreen(
    dbError: MutableState<String?>,
    retryKey: MutableState<Int>,
    currentMode: MutableState<Pair<DbMode, String>>,
    showResetLocalConfirm: MutableState<Boolean>,
) {
    val strings = LocalStrings.current
    CenteredColumn {
        Text(strings.errorTitle, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.error)
        // orEmpty shows a blank line when no message is set.
        Text(dbError.value.orEmpty(), modifier = Modifier.width(640.dp))
        // Retry only increments a counter, and it takes effect through whatever reads retryKey.
        Button(onClick = { retryKey.value++ }) { Text(strings.refresh) }
        // The reset is offered in every mode except CLIENT.
        if (currentMode.value.first != DbMode.CLIENT) {
            // In this two-step flow the first button only sets the flag. The confirmation text,
            // dismiss and delete buttons then replace it.
            if (showResetLocalConfirm.value) {
                Text(strings.deleteConfirmText, modifier = Modifier.width(640.dp))
                Row {
                    DismissResetLocalButton(showResetLocalConfirm)
                    ResetDatabaseButton(showResetLocalConfirm)
                }
            } else {
                Button(onClick = { showResetLocalConfirm.value = true }) { Text(strings.deleteAllData) }
            }
        }
    }
}
