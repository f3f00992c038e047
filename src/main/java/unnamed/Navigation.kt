/*
 * Builds the side navigation rail from a fixed table of groups and destinations, and decides which
 * destinations the session sees. NAV_GROUPS is the single source of entries. isNavItemVisible
 * filters them on category access, the accounting module flag and admin status, and NavRail draws
 * the entries that pass through NavRow. navigate is the guarded way to change the current screen,
 * and the search code calls it too, so its module check covers both paths.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import auth.canAccessScreen
import auth.isAdminSession
import dalratec.composeapp.generated.resources.*
import i18n.LocalStrings
import model.AppCategory
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ui.component.NavGroup
import ui.component.NavItem

/** The screens of the optional double-entry accounting module (see accountingModuleDescription). */
internal val ACCOUNTING_MODULE_SCREENS: Set<Screen> = setOf(Screen.Journal, Screen.Immobilisations, Screen.Benevolat)

/** The rail: every destination once, under its group. */
internal val NAV_GROUPS: List<NavGroup> = listOf(
    NavGroup("dashboard", { it.dashboard }, "📊", Res.drawable.tableau_de_bord_icon, listOf(
        NavItem(Screen.Dashboard, { it.dashboard }, "📊", Res.drawable.tableau_de_bord_icon),
    )),
    NavGroup("income", { it.incomeGroupLabel }, "💰", Res.drawable.recettes_icon, listOf(
        NavItem(Screen.Donations, { it.donations }, "🤲", Res.drawable.dons_icon, AppCategory.DONATIONS),
        NavItem(Screen.Donors, { it.donors }, "👥", Res.drawable.donateurs_icon, AppCategory.DONATIONS),
        NavItem(Screen.Pledges, { it.pledgesTitle }, "🤝", Res.drawable.promesses_icon, AppCategory.PLEDGES),
        NavItem(Screen.Collections, { it.collections }, "📦", Res.drawable.collectes_icon, AppCategory.COLLECTIONS),
        NavItem(Screen.Cotisations, { it.cotisations }, "🪪", Res.drawable.cotisations_icon, AppCategory.COTISATIONS),
        NavItem(Screen.Services, { it.services }, "🛠", Res.drawable.prestations_icon, AppCategory.SERVICES),
        NavItem(Screen.Goods, { it.goods }, "🏷", Res.drawable.materiel_icon, AppCategory.GOODS),
        NavItem(Screen.RevenusDivers, { it.revenusDivers }, "➕", Res.drawable.divers_icon, AppCategory.REVENUS_DIVERS),
        NavItem(Screen.Subventions, { it.subventionsTitle }, "🏛", Res.drawable.subventions_icon, AppCategory.SUBVENTIONS),
        NavItem(Screen.Legs, { it.legsTitle }, "📜", Res.drawable.legs_donations_icon, AppCategory.LEGS),
    )),
    NavGroup("expenses", { it.expenses }, "💸", Res.drawable.depenses_icon, listOf(
        NavItem(Screen.Expenses, { it.globalExpenses }, "💸", Res.drawable.depenses_icon, AppCategory.EXPENSES),
        NavItem(Screen.Invoices, { it.invoicesTitle }, "🧾", Res.drawable.factures_icon, AppCategory.INVOICES),
        NavItem(Screen.Loans, { it.loans }, "🔁", Res.drawable.prets_icon, AppCategory.LOANS),
    )),
    NavGroup("treasury", { it.treasury }, "🏦", Res.drawable.tresorerie_icon, listOf(
        NavItem(Screen.Treasury, { it.treasuryTitle }, "🏦", Res.drawable.tresorerie_icon),
        NavItem(Screen.CashRegisters, { it.cashRegisters }, "🪙", Res.drawable.caisses_icon, AppCategory.CASH),
        NavItem(Screen.BankAccounts, { it.bankAccountsTitle }, "💳", Res.drawable.banque_icon, AppCategory.BANK_ACCOUNTS),
        NavItem(Screen.BankReconciliation, { it.bankReconciliationTitle }, "✅", Res.drawable.rapprochement_bancaire_icon, AppCategory.BANK_ACCOUNTS, smallLabel = true),
    )),
    NavGroup("accounting", { it.accountingGroupLabel }, "📒", Res.drawable.comptabilite_icon, listOf(
        NavItem(Screen.Journal, { it.journalTitle }, "📒", Res.drawable.journal_icon, AppCategory.ACCOUNTING),
        NavItem(Screen.Immobilisations, { it.immobilisations }, "🏠", Res.drawable.immobilisation_icon, AppCategory.IMMOBILISATIONS),
        NavItem(Screen.Benevolat, { it.benevolatTitle }, "🙋", Res.drawable.benevolat_icon, AppCategory.BENEVOLAT),
        NavItem(Screen.Annexe, { it.annexeTitle }, "📑", Res.drawable.annexe_icon, AppCategory.ACCOUNTING),
    )),
    NavGroup("settings", { it.settings }, "⚙", Res.drawable.parametres_icon, listOf(
        NavItem(Screen.Import, { it.importTitle }, "📥", Res.drawable.import_export_icon, AppCategory.IMPORT_EXCEL),
        NavItem(Screen.SignatureStamps, { it.signatureStampsTitle }, "✍", Res.drawable.signature_tampon_icon),
        NavItem(Screen.Accounts, { it.accountsTitle }, "🔐", Res.drawable.comptes_icon),
        NavItem(Screen.Settings, { it.settingsTitle }, "⚙", Res.drawable.parametres_icon),
    )),
)

/** Whether the rail offers [item]: the session may read its category, the module is on, admin screens for admins. */
internal fun isNavItemVisible(item: NavItem, accountingModuleEnabled: Boolean): Boolean =
    (item.category == null || canAccessScreen(item.category)) &&
        (accountingModuleEnabled || item.screen !in ACCOUNTING_MODULE_SCREENS) &&
        (item.screen != Screen.Accounts || isAdminSession())

/**
 * Opens [target]. A screen of the accounting module opens only while the module is on; otherwise the
 * current screen stays.
 */
internal fun navigate(accountingModuleEnabled: MutableState<Boolean>, currentScreen: MutableState<Screen>, target: Screen) {
    // Annexe sits in the accounting group but not in ACCOUNTING_MODULE_SCREENS, so it still opens
    // with the module off; only Journal, Immobilisations and Benevolat are blocked here.
    if (target in ACCOUNTING_MODULE_SCREENS && !accountingModuleEnabled.value) return
    // Category and admin rights are not checked here, only the module flag.
    currentScreen.value = target
}

/**
 * Draws the rail: groups in NAV_GROUPS order, each filtered to its visible items, then the footer.
 * A group with no visible item is skipped. A group that declares exactly one item shows that item
 * as a plain top-level row. Any other group shows a bold header that folds its items, which are
 * indented one level. Fold state lives in a remembered map keyed by group id, so it survives
 * recomposition.
 */
@Composable
internal fun NavRail(
    accountingModuleEnabled: Boolean,
    currentScreen: Screen,
    onNavigate: (Screen) -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    val strings = LocalStrings.current
    // Groups start folded, except the one holding the current screen.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    // The width is fixed at 230 dp, and the whole rail, footer included, scrolls vertically when
    // the groups do not fit.
    Column(
        modifier.width(230.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant)
            .verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        NAV_GROUPS.forEach { group ->
            val items = group.items.filter { isNavItemVisible(it, accountingModuleEnabled) }
            // The whole group, header included, disappears when the session sees none of its
            // items; for example, the expenses group goes only when Expenses, Invoices and Loans
            // are all hidden.
            if (items.isEmpty()) return@forEach
            // Both sizes are checked. With the module off, the accounting group keeps only Annexe
            // visible, but it declares four items, so it still shows a header with one child
            // rather than a flat row.
            if (items.size == 1 && group.items.size == 1) {
                NavRow(items[0].iconRes, items[0].emoji, items[0].label(strings), items[0].screen == currentScreen, 0) { onNavigate(items[0].screen) }
            } else {
                // An explicit toggle wins. Until a group is toggled, it is open exactly when it
                // holds the current screen; once toggled, the stored value stays even when the
                // user later navigates into or out of the group.
                val open = expanded[group.id] ?: items.any { it.screen == currentScreen }
                // A click stores the negation of what is shown now, so the first click on a folded
                // group without the current screen stores true. A header is never drawn as
                // selected.
                NavRow(group.iconRes, group.emoji, group.label(strings), false, 0, bold = true) { expanded[group.id] = !open }
                // Children are drawn at level 1, so NavRow indents them by 24 dp instead of 8.
                if (open) items.forEach { item ->
                    NavRow(item.iconRes, item.emoji, item.label(strings), item.screen == currentScreen, 1, small = item.smallLabel) { onNavigate(item.screen) }
                }
            }
        }
        // The footer sits inside the same scrolling column, after the groups, so it scrolls with
        // them rather than staying pinned.
        footer()
    }
}

/**
 * Draws one clickable row: the drawable, or the emoji when no drawable is given, then the label.
 * The background marks selection, and the label is bold for headers and for the selected row.
 */
@Composable
private fun NavRow(
    icon: DrawableResource?, emoji: String, label: String, selected: Boolean, level: Int,
    bold: Boolean = false, small: Boolean = false, onClick: () -> Unit,
) {
    // The test tag is built from the displayed label, so it changes with the language. Start
    // padding grows by 16 dp per level: level 0 gives 8 dp and level 1 gives 24 dp.
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick).testTag("nav:$label")
            .padding(start = (8 + 16 * level).dp, top = 6.dp, bottom = 6.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The image has no content description, so the row is named only by its label text.
        if (icon != null) Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
        else Text(emoji)
        // Only items flagged smallLabel, here BankReconciliation, use bodySmall.
        Text(
            label,
            fontWeight = if (bold || selected) FontWeight.Bold else FontWeight.Normal,
            style = if (small) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
        )
    }
}
