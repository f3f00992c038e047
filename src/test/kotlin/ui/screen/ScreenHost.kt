package ui.screen

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import i18n.FR
import i18n.LocalStrings
import model.VirtualAccountType
import testsupport.TestEnv
import unnamed.Screen
import unnamed.ScreenContent

/**
 * Composes [screen] through the shell's dispatch, in French, behind an already passed licence gate;
 * returns the 18 search prefill ids in ScreenContent's order.
 */
fun ComposeContentTestRule.hostScreen(screen: Screen, onNavigate: (Screen) -> Unit = {}): List<MutableState<Int?>> {
    TestEnv.start()
    val ids = List(18) { mutableStateOf<Int?>(null) }
    val (treasuryId, alerts, type) = Triple(mutableStateOf<Int?>(null), mutableStateOf(0), mutableStateOf<VirtualAccountType?>(null))
    setContent {
        CompositionLocalProvider(LocalStrings provides FR) {
            ScreenContent(
                screen, onNavigate, {}, alerts, treasuryId, type, ids[0], ids[1], ids[2], ids[3], ids[4], ids[5], ids[6], ids[7],
                ids[8], ids[9], ids[10], ids[11], ids[12], ids[13], ids[14], ids[15], ids[16], ids[17],
            )
        }
    }
    return ids
}
