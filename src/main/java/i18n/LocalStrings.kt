package i18n

import androidx.compose.runtime.staticCompositionLocalOf

/** The strings of the language chosen in AppSettings.appLanguage ("FR" or "EN"); FR by default. */
val LocalStrings = staticCompositionLocalOf { FR }

fun stringsFor(appLanguage: String): AppStrings = if (appLanguage == "EN") EN else FR
