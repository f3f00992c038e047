/*
 * Returns the application body as a composable: one maximized window whose key handler and content
 * share one search-panel mode, and whose close stops the database server before exiting.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import db.DatabaseFactory
import kotlin.jvm.internal.Ref
import ui.component.SearchPanelMode

fun MainApplicationContent(
    icon: BitmapPainter?,
    licenseState: Ref.ObjectRef<LicenseState>
): @Composable() (ApplicationScope.() -> Unit) {
    return (@Composable
    fun ApplicationScope.() {
        // Starts at NONE and is kept across recompositions, so the key handler can change the mode
        // that the window content reads.
        val searchPanelMode = remember { mutableStateOf(SearchPanelMode.NONE) }

        val windowState = WindowState(placement = WindowPlacement.Maximized)

        Window(
            onCloseRequest = {
                DatabaseFactory.stopServer()
                exitApplication()
            },
            state = windowState,
            title = "Amanah Compta",
            icon = icon,
            onPreviewKeyEvent = remember { previewKeyEventHandler(searchPanelMode) }
        ) {
            MainWindowContent(licenseState, searchPanelMode)
        }
    })
}
