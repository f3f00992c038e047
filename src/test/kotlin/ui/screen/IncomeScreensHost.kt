package ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import i18n.FR
import i18n.LocalStrings
import unnamed.Screen
import unnamed.ScreenContent

/** [screen] as the shell joins it (FR strings), every prefill id unset. */
@Composable
fun IncomeScreensHost(screen: Screen) {
    val ids = remember { List(19) { mutableStateOf<Int?>(null) } }
    CompositionLocalProvider(LocalStrings provides FR) {
        ScreenContent(screen, {}, {}, remember { mutableStateOf(0) }, ids[0], remember { mutableStateOf(null) },
            ids[1], ids[2], ids[3], ids[4], ids[5], ids[6], ids[7], ids[8], ids[9], ids[10], ids[11], ids[12],
            ids[13], ids[14], ids[15], ids[16], ids[17], ids[18])
    }
}
