/*
 * Renders the yearly receipts-and-expenses methodology report as one HTML string.
 * buildMethodologieHtml sums each map and shows the groups of each map in side-by-side tables
 * through buildRows. It then prints the year's result with a colour class chosen by its sign.
 * Every amount goes through formatAmount.
 */
package pdf

import model.AppSettings

fun buildMethodologieHtml(
    year: Int,
    recettesParGroupe: Map<String, Double>,
    depensesParGroupe: Map<String, Double>,
    settings: AppSettings,
): String {
    // The generation date is read from the system clock on each call, so the same data rendered on
    // two different days differs in the footer.
    val today = formatDateFrReport(System.currentTimeMillis())
    val totalRecettes = recettesParGroupe.values.sum()
    val totalDepenses = depensesParGroupe.values.sum()
    // A positive value is a surplus: receipts of 1200 and expenses of 1500 give -300, which is
    // printed with the deficit class, while exactly zero still counts as a surplus.
    val excedent = totalRecettes - totalDepenses

    // trimIndent drops the blank first and last lines of the literal, and since the markup already
    // starts at column zero, no other indentation is removed.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 11px; margin: 28px 36px; color: #000; }
  h1 { font-size: 14px; text-align: center; text-transform: uppercase; letter-spacing: 1px; margin-bottom: 2px; }
  h2 { font-size: 12px; text-align: center; color: #555; margin-bottom: 4px; }
  .subtitle { text-align: center; font-size: 10px; color: #555; margin-bottom: 16px; }
  .ayah { text-align: center; font-size: 10px; font-style: italic; color: #1B5E20; margin: 8px 0 16px 0; border: 1px solid #1B5E20; padding: 8px; }
  .two-col { display: table; width: 100%; border-spacing: 12px; }
  .col { display: table-cell; width: 50%; vertical-align: top; }
  table { width: 100%; border-collapse: collapse; margin-top: 4px; }
  td, th { padding: 5px 8px; border: 1px solid #ccc; font-size: 10px; }
  th { color: white; font-weight: bold; text-align: left; font-size: 11px; }
  .th-recettes { background: #1B5E20; }
  .th-depenses { background: #B71C1C; }
  .section-header td { font-weight: bold; font-style: italic; background: #f5f5f5; color: #333; }
  .total-row td { font-weight: bold; color: white; }
  .total-recettes { background: #1B5E20; }
  .total-depenses { background: #B71C1C; }
  .amount { text-align: right; }
  .excedent-box { margin-top: 16px; border: 2px solid #1B5E20; padding: 10px; text-align: center; }
  .excedent-label { font-size: 11px; font-weight: bold; }
  .excedent-val { font-size: 18px; font-weight: bold; color: #1B5E20; }
  .deficit-val { font-size: 18px; font-weight: bold; color: #c62828; }
  .footer { margin-top: 20px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 6px; }
</style>
</head>
<body>

<h1>Méthodologie d'orientation des dépenses et de répartition des ressources</h1>
<h2>Al-Irâdât (Recettes) &amp; Al-Maçrûfât (Dépenses) — Exercice $year</h2>
<div class="subtitle">${escapeHtml(settings.mosqueName)} — ${escapeHtml(settings.mosqueAddress)}</div>

<p class="ayah">« Quant à celui dont la balance sera lourde, il mènera une vie agréable » — Al-Qâri'a (Le Heurtoir)</p>

<div class="two-col">

  <div class="col">
    <table>
      <tr><th class="th-recettes" colspan="2">Al-Irâdât — RECETTES $year</th></tr>
      ${buildRows(recettesParGroupe)}
      <tr class="total-row total-recettes"><td>TOTAL RECETTES</td><td class="amount">${formatAmount(totalRecettes)}</td></tr>
    </table>
  </div>

  <div class="col">
    <table>
      <tr><th class="th-depenses" colspan="2">Al-Maçrûfât — DÉPENSES $year</th></tr>
      ${buildRows(depensesParGroupe)}
      <tr class="total-row total-depenses"><td>TOTAL DÉPENSES</td><td class="amount">${formatAmount(totalDepenses)}</td></tr>
    </table>
  </div>

</div>

<div class="excedent-box">
  <div class="excedent-label">Résultat de l'exercice $year (Recettes − Dépenses)</div>
  <div class="${if (excedent >= 0) "excedent-val" else "deficit-val"}">${formatAmount(excedent)}</div>
</div>

<div class="footer">
  Document généré le $today par Amanah Compta — ${escapeHtml(settings.mosqueName)}
</div>
</body>
</html>
    """.trimIndent()
}

/**
 * The comparison is also true for -0.0, so a negative zero prints as "0.00 €". The %.2f pattern
 * uses the default locale's decimal separator.
 */
private fun formatAmount(v: Double) = "%.2f €".format(if (v == 0.0) 0.0 else v)

/**
 * Only groups above zero get a row, while the totals are summed from every entry of the maps. Rows
 * follow the map's iteration order and are joined with no separator.
 */
private fun buildRows(map: Map<String, Double>): String =
    map.entries.filter { it.value > 0.0 }.joinToString("") { (label, amount) ->
        "<tr><td>${escapeHtml(label)}</td><td class='amount'>${formatAmount(amount)}</td></tr>"
    }
