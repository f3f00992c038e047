package ui.component

import i18n.AppStrings
import org.jetbrains.compose.resources.DrawableResource

/** 可折叠导航分组：一级导航只显示分组，分组内包含多个子页面。 */
data class NavGroup(
    val id: String,
    val label: (AppStrings) -> String,
    val emoji: String,
    val iconRes: DrawableResource? = null,
    val items: List<NavItem>,
)
