/*
 * Shows the dashboard's account balance cards in a flow row, in a fixed order. First comes one
 * summed card for the donation accounts, then one card for each other account, then the project
 * accounts as either one card of their own or one summed card. Each 220 dp StatCard's click calls
 * onNavigateToTreasury with an account id and no type for a single account, or no id and a type
 * for a group.
 */
package ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import i18n.AppStrings
import model.VirtualAccount
import model.VirtualAccountType
import ui.component.StatCard
import ui.component.formatAmount

class DashboardAccountCards(
    private val donationAccounts: List<VirtualAccount>,
    private val strings: AppStrings,
    private val onNavigateToTreasury: (Int?, VirtualAccountType?) -> Unit,
    private val otherAccounts: List<VirtualAccount>,
    private val projectAccounts: List<VirtualAccount>,
) {
    /**
     * As an extension on FlowRowScope, this can be called only inside a FlowRow's content.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        // RULE: Zweckspenden als einzelne aggregierte Karte (nicht einzeln)
        if (donationAccounts.isNotEmpty()) {
            val label = strings.donationsAccountLabel
            // Sums every donation balance, so balances 100 and -30 show as the formatted 70.
            val total = donationAccounts.sumOf { it.balance }
            val formattedBalance = formatAmount(total)
            // Puts the count in place of "%d" in the localized text, so three donation accounts
            // give "3".
            val subtitle = strings.categoriesCount.replace("%d", donationAccounts.size.toString())
            // A zero or positive total keeps the fixed color; only a negative total takes the
            // theme's error color.
            val balanceColor = if (total >= 0) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
            // Keying remember on the callback keeps the same click handler across recompositions
            // until the callback changes.
            val donationClick = remember(onNavigateToTreasury) {
                { onNavigateToTreasury(null, VirtualAccountType.DONATION) as Unit }
            }
            StatCard(
                title = label,
                value = formattedBalance,
                subtitle = subtitle,
                valueColor = balanceColor,
                modifier = Modifier
                    .width(220.dp)
                    .clickable(onClick = donationClick)
            )
        }

        otherAccounts.forEach { account ->
            val color = if (account.balance >= 0) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
            // Keyed on the account too, so a changed account gets a handler that passes its new
            // id.
            val accountClick = remember(onNavigateToTreasury, account) {
                { onNavigateToTreasury(account.id, null) as Unit }
            }
            StatCard(
                title = account.name,
                value = formatAmount(account.balance),
                valueColor = color,
                modifier = Modifier
                    .width(220.dp)
                    .clickable(onClick = accountClick)
            )
        }

        // Einzelkonto statt Sammelkarte
        if (projectAccounts.size == 1) {
            // With exactly one project account, the card shows that account and navigates to its
            // id rather than to the project group.
            val single = projectAccounts.first()
            val singleColor = if (single.balance >= 0) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
            val singleClick = remember(onNavigateToTreasury, single) {
                { onNavigateToTreasury(single.id, null) as Unit }
            }
            StatCard(
                title = single.name,
                value = formatAmount(single.balance),
                valueColor = singleColor,
                modifier = Modifier
                    .width(220.dp)
                    .clickable(onClick = singleClick)
            )
        } else if (projectAccounts.size > 1) {
            // Two or more project accounts become one summed card with a count subtitle; an empty
            // list adds no project card.
            val misc = strings.miscProjects
            val projTotal = projectAccounts.sumOf { it.balance }
            val projFormatted = formatAmount(projTotal)
            val projSubtitle = strings.projectsCount.replace("%d", projectAccounts.size.toString())
            val projColor = Color(0xFF2E7D32)
            val projClick = remember(onNavigateToTreasury) {
                { onNavigateToTreasury(null, VirtualAccountType.PROJECT) as Unit }
            }
            StatCard(
                title = misc,
                value = projFormatted,
                subtitle = projSubtitle,
                valueColor = projColor,
                modifier = Modifier
                    .width(220.dp)
                    .clickable(onClick = projClick)
            )
        }
    }
}
