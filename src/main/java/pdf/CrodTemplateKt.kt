/*
 * Renders a CrodData as one self-contained HTML string with inline CSS. Rows for products by
 * origin and charges by destination are built first, then spliced into the template with the
 * totals and surplus that CrodData computes from the same maps. Only the AppSettings values pass
 * through escapeHtml. Row order follows each map's iteration order.
 */
@file:JvmName("CrodTemplateKt")

package pdf

import model.AppSettings

/**
 * Génère un HTML autonome du CROD (compte de résultat par origine et
 * destination). Présenté en deux tableaux séparés se recoupant au même
 * excédent, pas une vraie matrice croisée origine × destination.
 */
fun buildCrodHtml(data: CrodData, settings: AppSettings): String {
    // Read from the system clock on every call, so rendering the same data on two days gives
    // different footers.
    val today = formatDateFrReport(System.currentTimeMillis())
    // A zero surplus, including -0.0, compares as >= 0 and gets the green positive class; e.g. 500
    // of products against 500 of charges is shown green.
    val excClass = if (data.excedent() >= 0) "positive" else "negative"

    // One row per entry; an empty map joins to an empty string, leaving just the header and a
    // total row of 0 formatted by toMontant.
    val produitsRows = data.produitsParOrigine.entries.joinToString("\n") { (origine, montant) ->
        """<tr><td>${origine.label}</td><td class='amount'>${montant.toMontant()}</td></tr>"""
    }
    // Destinations worth 0.0 still get a row, since buildCrodData fills missing ones with 0.0
    // instead of leaving them out.
    val chargesRows = data.chargesParDestination.entries.joinToString("\n") { (dest, montant) ->
        """<tr><td>${dest.label}</td><td class='amount'>${montant.toMontant()}</td></tr>"""
    }

    // The markup starts at column 0, so trimIndent mainly drops the blank first and last lines of
    // the raw string.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 11px; margin: 28px 36px; color: #000; }
  h1 { font-size: 14px; text-align: center; text-transform: uppercase; letter-spacing: 1px; margin-bottom: 2px; }
  h2 { font-size: 12px; margin-top: 18px; margin-bottom: 4px; }
  .subtitle { text-align: center; font-size: 10px; color: #555; margin-bottom: 16px; }
  table { width: 100%; border-collapse: collapse; margin-top: 4px; }
  td, th { padding: 5px 10px; border: 1px solid #ccc; }
  th { background: #1B5E20; color: white; font-weight: bold; text-align: left; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; }
  .amount { text-align: right; }
  .positive { color: #1B5E20; font-weight: bold; }
  .negative { color: #c62828; font-weight: bold; }
  .footer { margin-top: 20px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 6px; }
  .note { font-size: 9px; color: #888; font-style: italic; margin-top: 10px; }
</style>
</head>
<body>

<h1>Compte de résultat par origine et destination (CROD) — Exercice ${data.year}</h1>
<div class="subtitle">${escapeHtml(settings.mosqueName)} — ${escapeHtml(settings.mosqueAddress)} — SIRET/RNA : ${escapeHtml(settings.mosqueSiret)}</div>

<h2>PRODUITS PAR ORIGINE</h2>
<table>
  <tr><th>Origine</th><th class="amount">Montant</th></tr>
  $produitsRows
  <tr class="total-row"><td>TOTAL PRODUITS</td><td class="amount">${data.totalProduits().toMontant()}</td></tr>
</table>

<h2>CHARGES PAR DESTINATION</h2>
<table>
  <tr><th>Destination</th><th class="amount">Montant</th></tr>
  $chargesRows
  <tr class="total-row"><td>TOTAL CHARGES</td><td class="amount">${data.totalCharges().toMontant()}</td></tr>
</table>

<table>
  <tr class="total-row"><td>EXCÉDENT (OU DÉFICIT)</td><td class="amount $excClass">${data.excedent().toMontant()}</td></tr>
</table>

<p class="note">Présenté en deux tableaux se recoupant au même excédent, pas une matrice croisée origine × destination — l'application ne relie pas chaque ressource précise à son emploi précis. La destination de chaque dépense (missions sociales / frais de recherche de fonds / frais de fonctionnement) est une suggestion par défaut, éditable ligne à ligne dans l'écran Dépenses. Modèle établi selon le règlement ANC n°2018-06 — à faire relire par un expert-comptable avant tout usage officiel.</p>

<div class="footer">Document généré le $today par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
</body>
</html>
    """.trimIndent()
}

// -0.0 est ramené à 0.0 pour ne pas afficher « -0,00 ».
private fun Double.toMontant(): String = "${"%.2f".format(if (this == 0.0) 0.0 else this)} €"
