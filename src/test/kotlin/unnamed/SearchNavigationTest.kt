/*
 * Tests the keyboard shortcuts for the search panels and how a search hit moves the app to its
 * screen. previewKeyEventHandler updates a mode state and returns whether it consumed the key.
 * navigateToSearchResult takes a setter for the panel mode, eighteen nullable id states, the
 * accounting flag, the current screen, the source and the hit. It then switches the screen and
 * fills in the ids for the hit.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import model.AppCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import search.SearchSource
import ui.component.SearchPanelMode
import ui.component.SearchResult

class SearchNavigationTest {
    /**
     * Builds a synthetic key-down event. Its constructor is internal Compose API and needs this
     * opt-in.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, ctrl: Boolean = false, shift: Boolean = false) =
        KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift)

    @Test fun shortcutsOpenAndCloseTheSearchPanels() {
        val mode = mutableStateOf(SearchPanelMode.NONE)
        val handler = previewKeyEventHandler(mode)
        assertTrue(handler(key(Key.F, ctrl = true)))
        assertEquals(SearchPanelMode.PAGE, mode.value)
        assertTrue(handler(key(Key.F, ctrl = true, shift = true)))
        assertEquals(SearchPanelMode.GLOBAL, mode.value)
        assertTrue(handler(key(Key.Escape)))
        assertEquals(SearchPanelMode.NONE, mode.value)
        // F without Ctrl, and Escape with no panel open, are not consumed, so they pass on to the
        // rest of the UI.
        assertFalse(handler(key(Key.F)))
        assertFalse(handler(key(Key.Escape)))
    }

    /**
     * Eighteen selection states, in the order navigateToSearchResult takes them; the tests read
     * indexes 15, 16 and 17.
     */
    private val ids = List(18) { mutableStateOf<Int?>(null) }
    private val screen = mutableStateOf<Screen>(Screen.Dashboard)
    private var mode = SearchPanelMode.GLOBAL

    private fun open(target: Screen, hit: SearchResult, accounting: Boolean) {
        // A search source for the target screen whose two lookups return nothing, since only the
        // target is used here.
        val source = SearchSource(target, AppCategory.CASH, "", { emptyList() }, { emptyList() })
        val s: List<MutableState<Int?>> = ids
        navigateToSearchResult({ mode = it }, s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11],
            s[12], s[13], s[14], s[15], s[16], s[17], mutableStateOf(accounting), screen, source, hit)
    }

    @Test fun aCashMovementHitSelectsItsRegisterAndMovement() {
        open(Screen.CashRegisters, SearchResult(id = 7, summary = "", secondaryId = 3), accounting = false)
        assertEquals(Screen.CashRegisters, screen.value)
        // The secondary id 3 goes to index 16, the hit id 7 goes to index 17, and the panel
        // closes.
        assertEquals(3 to 7, ids[16].value to ids[17].value)
        assertEquals(SearchPanelMode.NONE, mode)
        open(Screen.CashRegisters, SearchResult(id = 3, summary = ""), accounting = false)
        // Without a secondary id, the hit's own id goes to index 16 and index 17 is cleared to
        // null.
        assertEquals(3 to null, ids[16].value to ids[17].value)
    }

    @Test fun anAccountingHitOpensOnlyWithTheModuleOn() {
        // With the accounting module off, a Journal hit leaves the screen on Dashboard and sets no
        // id.
        open(Screen.Journal, SearchResult(5, ""), accounting = false)
        assertEquals(Screen.Dashboard, screen.value)
        open(Screen.Journal, SearchResult(5, ""), accounting = true)
        assertEquals(Screen.Journal, screen.value)
        assertEquals(5, ids[15].value)
    }
}
