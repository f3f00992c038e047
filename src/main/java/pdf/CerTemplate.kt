/*
 * Builds the annual resource-use statement (CER) for one exercise as a single self-contained HTML
 * string, from a CerData snapshot and the association's identity in AppSettings. The rows for
 * collected resources and for their uses are rendered first from the two maps. They are then
 * spliced, with totals, carry-over balances, volunteer contributions and dedicated funds, into a
 * fixed five-section layout. Amounts go through the private formatAmount, and free-text settings
 * fields go through escapeHtml.
 */
package pdf

import model.AppSettings

/**
 * Template HTML du Compte d'emploi des ressources (CER).
 *
 * À fournir à chaque association qui reçoit plus de 153 000 € de
 * générosités du public dans un même exercice.
 */
fun buildCerHtml(data: CerData, settings: AppSettings): String {
    // The generation date is read from the clock at call time, so two renders of the same data
    // differ in their footer.
    val today = formatDateFrReport(System.currentTimeMillis())
    // Computed once and reused for both the banner's CSS class and its wording, so colour and text
    // always agree: banner-warn with "ATTEINT — CER obligatoire" when true, banner-ok with "non
    // atteint" otherwise.
    val seuil = data.seuilAtteint()

    // One table row per map entry, in the map's iteration order; each key gives its label and each
    // value its formatted amount. An empty map yields an empty string, leaving only the header and
    // TOTAL rows. The TOTAL row uses totalRessourcesCollectees() rather than summing these rows
    // here.
    val ressourcesRows = data.ressourcesCollectees.entries.joinToString("\n") { (o, m) ->
        "<tr><td>${o.label}</td><td class='amount'>${formatAmount(m)}</td></tr>"
    }
    // Same row shape for the uses table, keyed by destination; its TOTAL comes from
    // totalEmplois(), computed independently of this string.
    val emploisRows = data.emplois.entries.joinToString("\n") { (d, m) ->
        "<tr><td>${d.label}</td><td class='amount'>${formatAmount(m)}</td></tr>"
    }

    // Sections 3 to 5 read single fields of CerData directly, with no rows built from maps.
    // trimIndent drops the blank first and last lines, and since most template lines start at
    // column zero little else is removed. formatAmount uses "%.2f" with the default locale, so the
    // decimal separator follows the device locale.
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
  .banner { text-align: center; font-weight: bold; padding: 8px; margin-bottom: 12px; border-radius: 4px; }
  .banner-ok { background: #E8F5E9; color: #1B5E20; }
  .banner-warn { background: #FFEBEE; color: #c62828; }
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

<h1>Compte d'emploi annuel des ressources (CER) — Exercice ${data.year}</h1>
<div class="subtitle">${escapeHtml(settings.mosqueName)} — ${escapeHtml(settings.mosqueAddress)} — SIRET/RNA : ${escapeHtml(settings.mosqueSiret)}</div>

<div class="banner ${if (seuil) "banner-warn" else "banner-ok"}">
  Ressources collectées auprès du public (générosité stricte) : ${formatAmount(data.totalRessourcesCollectees())} —
  Seuil légal de 153 000 € : ${if (seuil) "ATTEINT — CER obligatoire" else "non atteint"}
</div>

<h2>1. RESSOURCES COLLECTÉES AUPRÈS DU PUBLIC</h2>
<table>
  <tr><th>Origine</th><th class="amount">Montant</th></tr>
  $ressourcesRows
  <tr class="total-row"><td>TOTAL</td><td class="amount">${formatAmount(data.totalRessourcesCollectees())}</td></tr>
</table>

<h2>2. EMPLOIS DES RESSOURCES</h2>
<table>
  <tr><th>Destination</th><th class="amount">Montant</th></tr>
  $emploisRows
  <tr class="total-row"><td>TOTAL</td><td class="amount">${formatAmount(data.totalEmplois())}</td></tr>
</table>

<h2>3. RESSOURCES REPORTÉES LIÉES À LA GÉNÉROSITÉ DU PUBLIC (NON AFFECTÉES ET NON UTILISÉES)</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Solde à l'ouverture</td><td class="amount">${formatAmount(data.ressourcesReporteesOuverture)}</td></tr>
  <tr><td>Solde à la clôture</td><td class="amount">${formatAmount(data.ressourcesReporteesCloture)}</td></tr>
</table>

<h2>4. CONTRIBUTIONS VOLONTAIRES EN NATURE</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Bénévolat valorisé</td><td class="amount">${formatAmount(data.contributionsVolontairesNature)}</td></tr>
</table>

<h2>5. FONDS DÉDIÉS COLLECTÉS AUPRÈS DU PUBLIC</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Solde à la clôture</td><td class="amount">${formatAmount(data.fondsDedies)}</td></tr>
</table>

<p class="note">Partie 3 à 0,00 € : structurellement non suivie par l'application — contrairement aux fonds dédiés (compte 194, tracés car explicitement affectés par le donateur), rien ne trace séparément la part non-affectée de la générosité publique de la trésorerie générale. Partie 5 : solde de clôture uniquement, pas de décomposition ouverture/dotation/reprise (voir le tableau de variation des fonds propres et fonds dédiés pour ce détail). Modèle établi selon le règlement ANC n°2018-06 — à faire relire par un expert-comptable avant tout usage officiel, en particulier le classement des ressources en "générosité du public".</p>

<div class="footer">Document généré le $today par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
</body>
</html>
""".trimIndent()
}

// Normalise -0.0 en 0.0 pour ne pas afficher "-0.00 €"
private fun formatAmount(v: Double): String = "%.2f".format(if (v == 0.0) 0.0 else v) + " €"
