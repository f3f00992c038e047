/*
 * Wraps MainContent in a Material Surface and passes every state holder through unchanged, so the
 * content reads and writes the same state as its caller.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import db.DbMode
import kotlin.Pair
import kotlin.jvm.internal.Ref
import ui.component.SearchPanelMode

/**
 * Panneau racine dans la Surface Material.
 */
@Composable
internal fun MainSurface(
    dbError: MutableState<String?>,
    retryKey: MutableState<Int>,
    currentMode: MutableState<Pair<DbMode, String>>,
    licenseActivated: MutableState<Boolean>,
    showResetLocalConfirm: MutableState<Boolean>,
    licenseState: Ref.ObjectRef<LicenseState>,
    searchPanelMode: MutableState<SearchPanelMode>,
) {
    // The Surface fills all the space its parent gives it and supplies the theme's surface colour
    // and matching content colour to everything drawn inside.
    Surface(modifier = Modifier.fillMaxSize()) {
        MainContent(
            dbError = dbError,
            retryKey = retryKey,
            currentMode = currentMode,
            licenseActivated = licenseActivated,
            showResetLocalConfirm = showResetLocalConfirm,
            licenseState = licenseState,
            searchPanelMode = searchPanelMode,
        )
    }
}
