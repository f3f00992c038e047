/*
 * Renders one dropdown menu item per virtual account; clicking an item stores it in the caller's
 * selection state and closes the menu by clearing the shared expanded flag.
 */
package ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import model.VirtualAccount

@Composable
fun ColumnScope.VaDropdownContent(
    virtualAccounts: List<VirtualAccount>,
    selectedVa: MutableState<VirtualAccount?>,
    vaExpanded: MutableState<Boolean>
) {
    // An empty list emits no items, so the menu opens blank.
    virtualAccounts.forEach { va ->
        DropdownMenuItem(
            text = { VaItemLabel(va) },
            onClick = {
                selectedVa.value = va
                vaExpanded.value = false
            }
        )
    }
}

@Composable
private fun VaItemLabel(va: VirtualAccount) = Text(va.name)
