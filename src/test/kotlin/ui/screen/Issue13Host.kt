package ui.screen

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import i18n.FR
import i18n.LocalStrings
import model.VirtualAccountType
import testsupport.TestEnv
import unnamed.Screen
import unnamed.ScreenContent

/** Composes [screen] through the shell's dispatch, in French, behind an already passed licence gate. */
fun ComposeContentTestRule.showIssue13(screen: Screen, onSettingsChanged: () -> Unit = {}, alertsRefreshKey: MutableState<Int> = mutableStateOf(0)) {
    TestEnv.start()
    val p = List(18) { mutableStateOf<Int?>(null) }
    val treasuryId = mutableStateOf<Int?>(null)
    val treasuryType = mutableStateOf<VirtualAccountType?>(null)
    setContent {
        CompositionLocalProvider(LocalStrings provides FR) {
            ScreenContent(screen, {}, onSettingsChanged, alertsRefreshKey, treasuryId, treasuryType,
                p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12], p[13], p[14], p[15], p[16], p[17])
        }
    }
}

fun ComposeContentTestRule.awaitText(text: String) = waitForText(text)

fun ComposeContentTestRule.awaitThat(condition: suspend () -> Boolean) = waitFor(condition = condition)
