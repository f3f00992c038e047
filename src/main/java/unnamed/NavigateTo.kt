package unnamed

import androidx.compose.runtime.MutableState

// Reference to the app's navigate function, bound to the given state holders.
internal fun navigateTo(
    accountingModuleEnabled: MutableState<Boolean>,
    currentScreen: MutableState<Screen>
): (Screen) -> Unit = { target ->
    navigate(accountingModuleEnabled, currentScreen, target)
}
