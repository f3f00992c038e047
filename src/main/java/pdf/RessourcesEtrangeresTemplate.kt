/*
 * Renders the yearly statement of foreign-origin donations as an HTML page. It shows one table row
 * per donation with date, donor, category and amount, then a total row and a note on the
 * declaration rules.
 */
package pdf

import model.AppSettings
import model.Donation

/**
 * The total is printed as given and is not summed from the donations here. An empty list yields a
 * table with only the header and total rows.
 */
fun buildRessourcesEtrangeresHtml(
    year: Int,
    donations: List<Donation>,
    total: Double,
    settings: AppSettings,
): String {
    // The generation date comes from the clock at render time, so it differs from the donation
    // dates listed in the table.
    val today = formatDateFrReport(System.currentTimeMillis())
    // Rows keep the order of the list and are joined with newlines. Each donation date goes
    // through the same formatDateFrReport used for the footer date.
    val rows = donations.joinToString("\n") { d ->
        "<tr><td>${formatDateFrReport(d.date)}</td><td>${escapeHtml(d.donorName)}</td>" +
        "<td>${d.category.label}</td><td class='amount'>${formatAmount(d.amount)}</td></tr>"
    }
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 11px; margin: 28px 36px; color: #000; }
  h1 { font-size: 14px; text-align: center; text-transform: uppercase; letter-spacing: 1px; margin-bottom: 2px; }
  .subtitle { text-align: center; font-size: 10px; color: #555; margin-bottom: 16px; }
  table { width: 100%; border-collapse: collapse; margin-top: 4px; }
  td, th { padding: 5px 10px; border: 1px solid #ccc; }
  th { background: #1B5E20; color: white; font-weight: bold; text-align: left; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; }
  .amount { text-align: right; }
  .footer { margin-top: 20px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 6px; }
  .note { font-size: 9px; color: #888; font-style: italic; margin-top: 10px; }
</style>
</head>
<body>

<h1>État séparé des ressources de l'étranger — Exercice $year</h1>
<div class="subtitle">${escapeHtml(settings.mosqueName)} — ${escapeHtml(settings.mosqueAddress)} — SIRET/RNA : ${escapeHtml(settings.mosqueSiret)}</div>

<table>
  <tr><th>Date</th><th>Donateur</th><th>Catégorie</th><th class="amount">Montant</th></tr>
  $rows
  <tr class="total-row"><td colspan="3">TOTAL</td><td class="amount">${formatAmount(total)}</td></tr>
</table>

<p class="note">Établi conformément à la loi n°2021-1109 du 24 août 2021 confortant le respect des principes de la République (art. 19-1) et au décret n°2022-619 — déclaration obligatoire au ministère de l'Intérieur au-delà de 15 300 € cumulés sur l'exercice civil (télédéclaration : voir Paramètres, section "Financement étranger"). Document interne préparatoire à la déclaration, pas un substitut au téléservice officiel.</p>

<div class="footer">Document généré le $today par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
</body>
</html>
    """.trimIndent()
}

/**
 * This follows the same rule as in the methodology template: -0.0 compares equal to 0.0 and so
 * prints as "0.00 €".
 */
private fun formatAmount(v: Double) = "%.2f €".format(if (v == 0.0) 0.0 else v)
