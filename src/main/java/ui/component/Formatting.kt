package ui.component

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 1234.5 → "1 234,50 €" (French grouping, two decimals). */
fun formatAmount(amount: Double): String =
    NumberFormat.getCurrencyInstance(Locale.FRANCE).format(amount).replace('\u202F', ' ').replace('\u00A0', ' ')

/** Epoch milliseconds → "dd/MM/yyyy" in the local time zone. */
fun formatDate(epochMs: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(epochMs))
