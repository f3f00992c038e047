/*
 * Builds two self-contained HTML financial reports, one monthly and one annual, as strings.
 * Amounts are formatted to two decimals with a euro sign, and dates are formatted through
 * formatDateFrReport. The monthly builder derives its totals from raw donations, collections and
 * per-register movements. The annual builder only sums per-month maps that the caller supplies.
 * Both index MONTH_NAMES by a 1-based month. The mosque name, event names and pole names pass
 * through escapeHtml, but category labels are inserted as they are.
 */
package pdf

import java.util.Calendar
import model.AppSettings
import model.CashMovement
import model.CashRegister
import model.Donation
import model.MosqueeCollection
import model.MovementType
import model.PaymentMethod

// ── Template rapport mensuel ──────────────────────────────────────────────────
fun buildMonthlyReportHtml(
    year: Int, month: Int,
    donations: List<Donation>,
    collections: List<MosqueeCollection>,
    registers: List<CashRegister>,
    movementsByRegister: Map<Int, List<CashMovement>>,
    cotisations: Double,
    prestations: Double,
    ventesBiens: Double,
    revenusDivers: Double,
    promessesHonorees: Double,
    settings: AppSettings
): String {
    // The month must be in 1..12. Index 0 gives an empty name, and any value outside 0..12 throws
    // ArrayIndexOutOfBoundsException.
    val periodLabel = "${MONTH_NAMES[month]} $year"
    // This is the generation date shown in the footer, taken from the current clock rather than
    // from the reported period.
    val today = formatDateFrReport(System.currentTimeMillis())
    // Every donation is counted here, including cash not yet deposited. This figure feeds the
    // summary card and the TOTAL DONS row.
    val totalDonations = donations.sumOf { it.amount }
    val totalCollections = collections.sumOf { it.total }
    val autresRecettesTotal = cotisations + prestations + ventesBiens + revenusDivers + promessesHonorees
    // Cash donations count toward income only once deposited, while other payment methods always
    // count. For example, 100 in undeposited cash plus 50 by card adds 50 here, while
    // totalDonations shows 150.
    val totalIncome = donations.filter { it.paymentMethod != PaymentMethod.CASH || it.isDeposited }
        .sumOf { it.amount } + totalCollections + autresRecettesTotal
    val donationsByCategory = donations.groupBy { it.category }
    // Movements are taken from every map entry, so movements under a key with no matching register
    // still affect the totals.
    val allMovements = movementsByRegister.values.flatten()
    val totalExpenses = allMovements.filter { it.type == MovementType.EXPENSE }.sumOf { it.amount }
    val totalMovIncome = allMovements.filter { it.type == MovementType.INCOME }.sumOf { it.amount }
    // For example, totalIncome 200 plus movement income 30 minus expenses 80 gives 150. A result
    // of zero is styled as positive.
    val netResult = totalIncome + totalMovIncome - totalExpenses

    // groupBy keeps categories in first-seen order, and only categories that have donations get a
    // row.
    val donationRows = donationsByCategory.entries.joinToString("") { (cat, list) ->
        "<tr><td>${cat.label}</td><td>${list.size}</td><td>${"%.2f".format(list.sumOf { it.amount })} €</td></tr>"
    }
    // Rows follow list order. The whole Collectes section is dropped from the page when the list
    // is empty.
    val collectionRows = collections.joinToString("") { col ->
        "<tr><td>${escapeHtml(col.eventName)}</td><td>${formatDateFrReport(col.date)}</td><td>${"%.2f".format(col.total)} €</td></tr>"
    }
    // A register with no map entry shows 0.00 for both income and expenses. The balance column is
    // the register's stored currentBalance, not a figure derived from this month's movements.
    val registerRows = registers.joinToString("") { reg ->
        val movs = movementsByRegister[reg.id] ?: emptyList()
        val income = movs.filter { it.type == MovementType.INCOME }.sumOf { it.amount }
        val expense = movs.filter { it.type == MovementType.EXPENSE }.sumOf { it.amount }
        "<tr><td>${escapeHtml(reg.poleName)}</td><td>${"%.2f".format(income)} €</td><td>${"%.2f".format(expense)} €</td><td>${"%.2f".format(reg.currentBalance)} €</td></tr>"
    }

    // The "Dons encaissés" card shows totalDonations, including undeposited cash, while "Résultat
    // net" uses the deposit-filtered totalIncome. The two can therefore disagree. The "Autres
    // recettes" table is always printed, even when every amount is zero.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 11px; margin: 24px; color: #000; }
  h1 { font-size: 15px; text-align: center; }
  h2 { font-size: 12px; background: #1B5E20; color: white; padding: 4px 8px; margin-top: 18px; }
  table { width: 100%; border-collapse: collapse; margin-top: 6px; }
  td, th { padding: 5px 8px; border: 1px solid #ddd; }
  th { background: #f0f4f0; font-weight: bold; text-align: left; }
  .summary { display: table; width: 100%; margin-bottom: 12px; }
  .sum-card { display: table-cell; width: 25%; border: 1px solid #1B5E20; padding: 10px; text-align: center; }
  .sum-val { font-size: 16px; font-weight: bold; color: #1B5E20; }
  .sum-label { font-size: 9px; color: #555; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; }
  .positive { color: #1B5E20; font-weight: bold; }
  .negative { color: #c62828; font-weight: bold; }
  .footer { margin-top: 24px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 8px; }
</style>
</head>
<body>

<h1>BILAN FINANCIER — $periodLabel</h1>
<p style="text-align:center;">${escapeHtml(settings.mosqueName)}</p>

<div class="summary">
  <div class="sum-card">
    <div class="sum-val">${"%.2f".format(totalDonations)} €</div>
    <div class="sum-label">Dons encaissés</div>
  </div>
  <div class="sum-card">
    <div class="sum-val">${"%.2f".format(totalCollections)} €</div>
    <div class="sum-label">Collectes</div>
  </div>
  <div class="sum-card">
    <div class="sum-val">${"%.2f".format(totalExpenses)} €</div>
    <div class="sum-label">Dépenses</div>
  </div>
  <div class="sum-card">
    <div class="sum-val ${if (netResult >= 0) "positive" else "negative"}">${"%.2f".format(netResult)} €</div>
    <div class="sum-label">Résultat net</div>
  </div>
</div>

<h2>Dons par catégorie</h2>
<table>
  <tr><th>Catégorie</th><th>Nombre</th><th>Montant</th></tr>
  $donationRows
  <tr class="total-row"><td>TOTAL DONS</td><td>${donations.size}</td><td>${"%.2f".format(totalDonations)} €</td></tr>
</table>

${if (collections.isNotEmpty()) """
<h2>Collectes</h2>
<table>
  <tr><th>Événement</th><th>Date</th><th>Total</th></tr>
  $collectionRows
  <tr class="total-row"><td>TOTAL COLLECTES</td><td></td><td>${"%.2f".format(totalCollections)} €</td></tr>
</table>
""" else ""}

<h2>Autres recettes</h2>
<table>
  <tr><th>Catégorie</th><th>Montant</th></tr>
  <tr><td>Cotisations</td><td>${"%.2f".format(cotisations)} €</td></tr>
  <tr><td>Prestations de services</td><td>${"%.2f".format(prestations)} €</td></tr>
  <tr><td>Ventes de matériel</td><td>${"%.2f".format(ventesBiens)} €</td></tr>
  <tr><td>Revenus divers</td><td>${"%.2f".format(revenusDivers)} €</td></tr>
  <tr><td>Promesses de dons honorées</td><td>${"%.2f".format(promessesHonorees)} €</td></tr>
  <tr class="total-row"><td>TOTAL AUTRES RECETTES</td><td>${"%.2f".format(autresRecettesTotal)} €</td></tr>
</table>

<h2>Caisses par pôle</h2>
<table>
  <tr><th>Caisse / Pôle</th><th>Entrées du mois</th><th>Sorties du mois</th><th>Solde actuel</th></tr>
  $registerRows
</table>

<div class="footer">
  Bilan généré le $today par Amanah Compta — ${escapeHtml(settings.mosqueName)}
</div>
</body>
</html>
""".trimIndent()
}

// ── Template rapport annuel ───────────────────────────────────────────────────
fun buildAnnualReportHtml(
    year: Int,
    monthlyDonations: Map<Int, Double>,
    monthlyCollections: Map<Int, Double>,
    monthlyExpenses: Map<Int, Double>,
    monthlyRegisterIncome: Map<Int, Double>,
    cotisationsTotal: Double,
    prestationsTotal: Double,
    ventesTotal: Double,
    revenusDiversTotal: Double,
    promessesTotal: Double,
    settings: AppSettings
): String {
    // This is the generation date for the footer, as in the monthly report.
    val today = formatDateFrReport(System.currentTimeMillis())
    // The range is fixed, so all twelve months get a row, and a month absent from a map shows
    // 0.00.
    val months = 1..12
    // The totals sum every map value. A key outside 1..12 would count in the totals but appear in
    // no monthly row.
    val totalDon = monthlyDonations.values.sum()
    val totalCol = monthlyCollections.values.sum()
    val totalExp = monthlyExpenses.values.sum()
    val totalRegIncome = monthlyRegisterIncome.values.sum()
    // This net figure leaves out the other receipts, so it matches the sum of the monthly Résultat
    // cells. For example, donations 1000, collections 200, register income 100 and expenses 500
    // give 800.
    val net = totalDon + totalCol + totalRegIncome - totalExp
    val autresRecettesTotal = cotisationsTotal + prestationsTotal + ventesTotal + revenusDiversTotal + promessesTotal
    // This adds the other receipts to the figures behind net. With the example above and 300 in
    // other receipts, the result is 1100, and it is the only total styled positive or negative.
    val netComplet = totalDon + totalCol + totalRegIncome + autresRecettesTotal - totalExp

    val rows = months.joinToString("") { m ->
        val don = monthlyDonations[m] ?: 0.0
        val col = monthlyCollections[m] ?: 0.0
        val exp = monthlyExpenses[m] ?: 0.0
        val regIncome = monthlyRegisterIncome[m] ?: 0.0
        // Each month's result uses the same formula as net. A zero result is styled as positive.
        val res = don + col + regIncome - exp
        """<tr><td>${MONTH_NAMES[m]}</td><td>${"%.2f".format(don)} €</td><td>${"%.2f".format(col)} €</td><td>${"%.2f".format(regIncome)} €</td><td>${"%.2f".format(exp)} €</td><td class="${if (res >= 0) "positive" else "negative"}">${"%.2f".format(res)} €</td></tr>"""
    }

    // The TOTAL row of the monthly table shows net without other receipts, while the second table
    // ends with netComplet. The two bottom lines differ whenever the other receipts are non-zero.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 11px; margin: 24px; color: #000; }
  h1 { font-size: 15px; text-align: center; }
  h2 { font-size: 12px; background: #1B5E20; color: white; padding: 4px 8px; margin-top: 18px; }
  table { width: 100%; border-collapse: collapse; }
  td, th { padding: 5px 8px; border: 1px solid #ddd; }
  th { background: #f0f4f0; font-weight: bold; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; }
  .positive { color: #1B5E20; font-weight: bold; }
  .negative { color: #c62828; font-weight: bold; }
  .footer { margin-top: 24px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 8px; }
</style>
</head>
<body>
<h1>BILAN ANNUEL $year</h1>
<p style="text-align:center;">${escapeHtml(settings.mosqueName)}</p>

<h2>Récapitulatif mensuel</h2>
<table>
  <tr><th>Mois</th><th>Dons</th><th>Collectes</th><th>Recettes caisse</th><th>Dépenses</th><th>Résultat</th></tr>
  $rows
  <tr class="total-row">
    <td>TOTAL $year</td>
    <td>${"%.2f".format(totalDon)} €</td>
    <td>${"%.2f".format(totalCol)} €</td>
    <td>${"%.2f".format(totalRegIncome)} €</td>
    <td>${"%.2f".format(totalExp)} €</td>
    <td>${"%.2f".format(net)} €</td>
  </tr>
</table>

<h2>Récapitulatif complet de l'exercice $year</h2>
<table>
  <tr><th>Catégorie</th><th>Montant</th></tr>
  <tr><td>Dons</td><td>${"%.2f".format(totalDon)} €</td></tr>
  <tr><td>Collectes</td><td>${"%.2f".format(totalCol)} €</td></tr>
  <tr><td>Recettes de caisse</td><td>${"%.2f".format(totalRegIncome)} €</td></tr>
  <tr><td>Cotisations</td><td>${"%.2f".format(cotisationsTotal)} €</td></tr>
  <tr><td>Prestations de services</td><td>${"%.2f".format(prestationsTotal)} €</td></tr>
  <tr><td>Ventes de matériel</td><td>${"%.2f".format(ventesTotal)} €</td></tr>
  <tr><td>Revenus divers</td><td>${"%.2f".format(revenusDiversTotal)} €</td></tr>
  <tr><td>Promesses de dons honorées</td><td>${"%.2f".format(promessesTotal)} €</td></tr>
  <tr><td>Dépenses</td><td>${"%.2f".format(totalExp)} €</td></tr>
  <tr class="total-row"><td>RÉSULTAT NET $year</td><td class="${if (netComplet >= 0) "positive" else "negative"}">${"%.2f".format(netComplet)} €</td></tr>
</table>

<div class="footer">
  Bilan généré le $today par Amanah Compta — ${escapeHtml(settings.mosqueName)}
</div>
</body>
</html>
""".trimIndent()
}

/**
 * The empty entry at index 0 lets month numbers 1..12 index the array directly.
 */
private val MONTH_NAMES = arrayOf("", "Janvier", "Février", "Mars", "Avril", "Mai", "Juin",
    "Juillet", "Août", "Septembre", "Octobre", "Novembre", "Décembre")

/**
 * Formats an epoch-millisecond instant as day/month/year in the default time zone, so the same
 * instant can give a different day on another device.
 */
fun formatDateFrReport(epochMillis: Long): String {
    val cal = Calendar.getInstance().also { it.timeInMillis = epochMillis }
    // Calendar.MONTH is zero-based, hence the +1. For example, 5 March 2024 gives "05/03/2024".
    return "%02d/%02d/%04d".format(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
}
