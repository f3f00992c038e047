package ui.component

import i18n.AppStrings
import model.AppCategory
import org.jetbrains.compose.resources.DrawableResource
import unnamed.Screen

/** 导航子项。 */
data class NavItem(
    val screen: Screen,
    val label: (AppStrings) -> String,
    val emoji: String,
    /** 可选的图标资源。 */
    val iconRes: DrawableResource? = null,
    val category: AppCategory? = null,
    val smallLabel: Boolean = false,
)
