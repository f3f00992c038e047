/*
 * Puts the revenue toggle in a FlowRow with 4 dp spacing both ways. The toggle gets the caller's
 * revenueViewIsMonth state, so any change it makes reaches every other reader of that same state.
 */
package ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import i18n.AppStrings

class DashboardFlowRowContent(
    private val revenueViewIsMonth: MutableState<Boolean>,
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            DashboardRevenueToggle(revenueViewIsMonth = revenueViewIsMonth, strings = strings)
        }
    }
}
