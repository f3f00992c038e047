package ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import i18n.LocalStrings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import model.ResetScope
import model.VirtualAccount
import model.toRange

/** "dd/MM/yyyy" → epoch ms at local midnight; null when it is not such a date. */
internal fun parseDateInput(text: String): Long? =
    text.trim().takeIf { it.matches(Regex("\\d{1,2}/\\d{1,2}/\\d{4}")) }
        ?.let { runCatching { SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).apply { isLenient = false }.parse(it)?.time }.getOrNull() }

/** "12,5" or "12.5" → 12.5; null when blank or not a number. */
internal fun parseAmountInput(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

/** The inclusive [start, end] bounds that deleteByDateRange takes for [scope] (toRange gives [start, end)). */
internal fun ResetScope.inclusiveRange(): Pair<Long, Long> = toRange().let { (s, e) -> s to e - 1 }

/** A button showing the chosen account that opens the [VaDropdownContent] menu. */
@Composable
internal fun VaPicker(label: String, virtualAccounts: List<VirtualAccount>, selectedVa: MutableState<VirtualAccount?>) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded.value = true }) { Text(selectedVa.value?.name ?: label) }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            VaDropdownContent(virtualAccounts, selectedVa, expanded)
        }
    }
}

/**
 * The scope choice of the export and reset dialogs: everything, one year or one month. [warning]
 * (the reset's) shows above the choice.
 */
@Composable
internal fun ScopePickerDialog(
    title: String,
    confirmLabel: String,
    warning: String?,
    onConfirm: (ResetScope) -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val now = Calendar.getInstance()
    val kind = remember { mutableStateOf(0) }
    val year = remember { mutableStateOf(now.get(Calendar.YEAR).toString()) }
    val month = remember { mutableStateOf((now.get(Calendar.MONTH) + 1).toString()) }
    val y = year.value.toIntOrNull()
    val m = month.value.toIntOrNull()?.takeIf { it in 1..12 }
    val scope = when (kind.value) {
        0 -> ResetScope.All
        1 -> y?.let { ResetScope.ByYear(it) }
        else -> if (y != null && m != null) ResetScope.ByMonth(y, m) else null
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                if (warning != null) Text(warning)
                Row {
                    listOf(s.resetAll, s.resetByYear, s.resetByMonth).forEachIndexed { i, l ->
                        FilterChip(selected = kind.value == i, onClick = { kind.value = i }, label = { Text(l) })
                        Spacer(Modifier.width(4.dp))
                    }
                }
                if (kind.value >= 1) OutlinedTextField(year.value, { year.value = it }, label = { Text(s.year) })
                if (kind.value == 2) OutlinedTextField(month.value, { month.value = it }, label = { Text(s.month) })
            }
        },
        confirmButton = { Button(onClick = { scope?.let(onConfirm) }, enabled = scope != null) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.cancel) } },
    )
}
