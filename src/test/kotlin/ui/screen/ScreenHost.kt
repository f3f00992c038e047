/*
 * Hosts any single screen the way the application shell does, through ScreenContent inside a
 * French LocalStrings provider, and supplies the waiting helpers the screen tests share. show and
 * hostScreen both start TestEnv and set the content. show keeps the screen in a state that
 * navigation callbacks update, while hostScreen fixes the screen and returns the prefill states.
 * until waits for a condition and then for the layout to settle, using shown's text summary both
 * for its timeout message and as its stability check. waitForText, waitFor and dateOf are small
 * wrappers on top.
 */
package ui.screen

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import i18n.FR
import i18n.LocalStrings
import model.VirtualAccountType
import testsupport.TestEnv
import unnamed.Screen
import unnamed.ScreenContent
import java.util.Calendar

/** The shell's states around ScreenContent, as the shell joins the screens (licence already active). */
class ScreenHost(first: Screen) {
    val screen = mutableStateOf(first)
    val treasuryAccountId = mutableStateOf<Int?>(null)
    val treasuryAccountType = mutableStateOf<VirtualAccountType?>(null)
    /**
     * Eighteen states are passed positionally as ScreenContent's last eighteen arguments, so their
     * order must follow that signature.
     */
    val prefill = List(18) { mutableStateOf<Int?>(null) }
}

/**
 * Navigation from the hosted screen writes h.screen, so the content follows to the new screen. The
 * returned host lets a test read or set every state.
 */
fun ComposeContentTestRule.show(first: Screen): ScreenHost {
    TestEnv.start()
    val h = ScreenHost(first)
    val p = h.prefill
    setContent {
        CompositionLocalProvider(LocalStrings provides FR) {
            ScreenContent(h.screen.value, { h.screen.value = it }, {}, mutableStateOf(0), h.treasuryAccountId, h.treasuryAccountType,
                p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12], p[13], p[14], p[15], p[16], p[17])
        }
    }
    return h
}

/**
 * Waits for [condition], failing after [timeoutMs] (the desktop waitUntil of Compose 1.7.3 never times out),
 * then until the screen stops changing, so that the next click lands where the node now stands.
 */
fun ComposeContentTestRule.until(timeoutMs: Long = 30_000, what: String = "condition", condition: () -> Boolean) {
    // The deadline is checked inside the condition so that timing out throws with a description of
    // what is shown, instead of waiting forever.
    val end = System.currentTimeMillis() + timeoutMs
    waitUntil(timeoutMs) {
        // The message names what was awaited and the first 800 characters of the node summary.
        condition() || if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; shown: ${shown().take(800)}") else false
    }
    // Settling lasts at most 3 seconds. It compares snapshots that include node bounds every 50 ms
    // and stops after three unchanged ones in a row, which is roughly 150 ms of stillness. If the
    // screen keeps changing it stops at the limit without failing.
    val settled = System.currentTimeMillis() + 3_000
    var last = shown(withBounds = true)
    var stable = 0
    while (stable < 3 && System.currentTimeMillis() < settled) {
        Thread.sleep(50)
        val now = shown(withBounds = true)
        if (now == last) stable++ else { stable = 0; last = now }
    }
}

/**
 * An empty substring matches every node that has text. Adding clickable nodes covers buttons
 * without text. Each node contributes its text and editable text, plus its bounds when asked. Any
 * failure while reading the tree yields "?".
 */
private fun ComposeContentTestRule.shown(withBounds: Boolean = false) = runCatching {
    onAllNodes(hasText("", substring = true) or hasClickAction()).fetchSemanticsNodes().joinToString(" | ") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ") + if (withBounds) "@${node.boundsInRoot}" else ""
    }
}.getOrDefault("?")

/** Waits until some node shows [text] (substring). */
fun ComposeContentTestRule.waitForText(text: String, timeoutMs: Long = 30_000) =
    until(timeoutMs, text) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Lets the condition call suspending repository functions, by blocking on each poll.
 */
fun ComposeContentTestRule.waitFor(timeoutMs: Long = 30_000, condition: suspend () -> Boolean) =
    until(timeoutMs) { kotlinx.coroutines.runBlocking { condition() } }

/**
 * The month is taken as 1 to 12 and passed to Calendar as 0 to 11, and the time is set to noon.
 * For example, dateOf(2031, 2, 2) is noon on 2 February 2031.
 */
fun dateOf(year: Int, month: Int, day: Int): Long =
    Calendar.getInstance().apply { clear(); set(year, month - 1, day, 12, 0) }.timeInMillis

/**
 * Composes [screen] through the shell's dispatch, in French, behind an already passed licence gate;
 * returns the 18 search prefill ids in ScreenContent's order.
 */
fun ComposeContentTestRule.hostScreen(
    screen: Screen,
    onNavigate: (Screen) -> Unit = {},
    onSettingsChanged: () -> Unit = {},
    alertsRefreshKey: MutableState<Int> = mutableStateOf(0),
): List<MutableState<Int?>> {
    // Starts TestEnv before composing, so the screen's dependencies exist when it first loads.
    TestEnv.start()
    val ids = List(18) { mutableStateOf<Int?>(null) }
    // Fresh treasury account states start empty, as when no account has been selected.
    val (treasuryId, type) = mutableStateOf<Int?>(null) to mutableStateOf<VirtualAccountType?>(null)
    setContent {
        CompositionLocalProvider(LocalStrings provides FR) {
            ScreenContent(
                screen, onNavigate, onSettingsChanged, alertsRefreshKey, treasuryId, type, ids[0], ids[1], ids[2], ids[3], ids[4], ids[5], ids[6], ids[7],
                ids[8], ids[9], ids[10], ids[11], ids[12], ids[13], ids[14], ids[15], ids[16], ids[17],
            )
        }
    }
    // The returned prefill states are the ones passed to ScreenContent, so a test can set them
    // after composition.
    return ids
}
