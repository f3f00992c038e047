/*
 * Renders one cash register's movements for a month as a self-contained French HTML page with
 * amounts in euros. The builder sorts the movements by date and derives the income and expense
 * totals and the closing balance. It then walks the sorted list to emit table rows, carrying a
 * running balance that starts from the opening balance. User text passes through escapeHtml and
 * dates through formatDateFr before insertion, and the returned string is the whole document.
 */
@file:JvmName("CashRegisterMonthlyTemplateKt")

package pdf

import model.AppSettings
import model.CashMovement
import model.CashRegister
import model.MovementType

/**
 * Indexed by month - 1, so the list must keep its twelve entries in calendar order.
 */
private val MONTH_NAMES_FR = listOf(
    "Janvier", "Février", "Mars", "Avril", "Mai", "Juin",
    "Juillet", "Août", "Septembre", "Octobre", "Novembre", "Décembre"
)

/**
 * Formats an instant as zero-padded day/month/year, read in the JVM's default time zone.
 */
private fun formatDateFr(epochMillis: Long): String {
    val cal = java.util.Calendar.getInstance().also { it.timeInMillis = epochMillis }
    // Calendar.MONTH is zero-based, hence the +1: a MONTH value of 2 prints as 03.
    return "%02d/%02d/%04d".format(cal.get(java.util.Calendar.DAY_OF_MONTH), cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.YEAR))
}

/** Échappe le texte saisi avant de l'insérer dans le HTML. */
internal fun escapeHtml(text: String): String = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

/**
 * Movements are used as given: year and month feed only the title, so the caller must pass that
 * month's movements.
 */
fun buildCashRegisterMonthlyHtml(
    register: CashRegister,
    year: Int,
    month: Int,           // 1-12
    movements: List<CashMovement>,
    openingBalance: Double,
    settings: AppSettings
): String {
    // A month outside 1..12 throws IndexOutOfBoundsException from this lookup.
    val monthName = MONTH_NAMES_FR[month - 1]
    // Sorting by date puts the running balance in chronological order, and sortedBy is stable, so
    // movements with equal dates keep their input order.
    val sorted = movements.sortedBy { it.date }
    val totalIncome = sorted.filter { it.type == MovementType.INCOME }.sumOf { it.amount }
    val totalExpense = sorted.filter { it.type == MovementType.EXPENSE }.sumOf { it.amount }
    // Example: opening 100.00, income 50.00 and expense 30.00 give 120.00. Only INCOME and EXPENSE
    // movements enter these totals.
    val closingBalance = openingBalance + totalIncome - totalExpense
    var runningBalance = 0.0

    val movRows = buildString {
        // Set to the opening balance before the first row, so each row shows the balance after its
        // own movement.
        runningBalance = openingBalance
        for (mv in sorted) {
            val isIncome = mv.type == MovementType.INCOME
            // Each amount goes into exactly one of the two columns, and the other cell stays
            // empty.
            val dep = if (!isIncome) "%.2f".format(mv.amount) else ""
            val rec = if (isIncome) "%.2f".format(mv.amount) else ""
            // Any type other than INCOME is subtracted here.
            runningBalance += if (isIncome) mv.amount else -mv.amount
            append("""
                <tr>
                  <td>${formatDateFr(mv.date)}</td>
                  <td>${escapeHtml(mv.label)}</td>
                  <td>${escapeHtml(mv.supplier ?: "")}</td>
                  <td class="num dep">$dep</td>
                  <td class="num rec">$rec</td>
                  <td class="num sol ${if (runningBalance < 0) "neg" else ""}">${
                      "%.2f".format(runningBalance)
                  }</td>
                </tr>
            """.trimIndent())
        }
    }

    // Assembles the page in order: a title with the uppercased name, an address line that adds the
    // city only when it is not blank, and the opening-balance row. Then come the movement rows,
    // the totals row, a control block showing the closing balance and a footer stamped with the
    // generation time.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 10px; margin: 16px; color: #000; }
  h1 { font-size: 13px; text-align: center; border-bottom: 2px solid #1B5E20; padding-bottom: 5px; margin-bottom: 4px; }
  .subtitle { text-align: center; font-size: 10px; color: #444; margin-bottom: 14px; }
  table { width: 100%; border-collapse: collapse; }
  th { background: #1B5E20; color: white; padding: 4px 6px; text-align: left; font-size: 10px; }
  td { padding: 3px 6px; border-bottom: 1px solid #e0e0e0; }
  tr:nth-child(even) { background: #f9f9f9; }
  .num { text-align: right; font-family: monospace; }
  .dep { color: #C62828; }
  .rec { color: #2E7D32; }
  .sol { font-weight: bold; }
  .neg { color: #C62828; }
  .opening-row td { background: #E8F5E9; font-style: italic; color: #1B5E20; font-weight: bold; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; padding: 5px 6px; }
  .control { margin-top: 16px; font-size: 10px; }
  .control table { width: 40%; margin-left: auto; }
  .control td { border: 1px solid #999; padding: 4px 8px; }
  .footer { margin-top: 20px; font-size: 8px; color: #888; text-align: center; border-top: 1px solid #ccc; padding-top: 8px; }
</style>
</head>
<body>
<h1>CAISSE ${escapeHtml(settings.mosqueName.uppercase())} — $monthName $year</h1>
<p class="subtitle">${escapeHtml(settings.mosqueAddress)}${if (settings.mosqueCity.isNotBlank()) ", ${escapeHtml(settings.mosqueCity)}" else ""}</p>

<table>
  <thead>
    <tr>
      <th style="width:10%">Date</th>
      <th style="width:28%">Libellé</th>
      <th style="width:22%">Fournisseur / Dépôt</th>
      <th style="width:13%" class="num">Dépenses (€)</th>
      <th style="width:13%" class="num">Recettes (€)</th>
      <th style="width:14%" class="num">Solde (€)</th>
    </tr>
  </thead>
  <tbody>
    <tr class="opening-row">
      <td></td>
      <td>Solde initial / antérieur</td>
      <td></td>
      <td></td>
      <td></td>
      <td class="num">${"%.2f".format(openingBalance)}</td>
    </tr>
    $movRows
    <tr class="total-row">
      <td colspan="3">TOTAL</td>
      <td class="num">${"%.2f".format(totalExpense)}</td>
      <td class="num">${"%.2f".format(totalIncome)}</td>
      <td class="num">${"%.2f".format(closingBalance)}</td>
    </tr>
  </tbody>
</table>

<div class="control">
  <table>
    <tr><td>Solde à la fin du mois :</td><td class="num"><strong>${"%.2f".format(closingBalance)} €</strong></td></tr>
    <tr><td>Contrôle :</td><td class="num">${"%.2f".format(closingBalance)} €</td></tr>
  </table>
</div>

<div class="footer">
  Document généré par Amanah Compta — ${escapeHtml(settings.mosqueName)} — ${formatDateFr(System.currentTimeMillis())}
</div>
</body>
</html>
    """.trimIndent()
}
