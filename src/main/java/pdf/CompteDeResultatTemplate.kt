/*
 * Builds the income statement as one HTML string from revenue and expense rubrics that arrive
 * already grouped. The two totals and the surplus are derived only from the group totals. Each
 * group is rendered as a bold rubric row followed by its account rows. Two optional tables follow:
 * off-result loan movements and the volunteer valuation. They are shown for information and never
 * enter the surplus. The settings supply the association's name, address and SIRET to the header
 * and footer. These values are HTML-escaped before insertion.
 */
package pdf

import accounting.PcgMapping
import model.AppSettings

/**
 * Template HTML du Compte de Résultat. Les rubriques arrivent déjà groupées ; seuls les totaux
 * et l'excédent sont calculés ici. Les lignes hors-résultat (prêts — Qard Hassan) et la
 * valorisation du bénévolat sont affichées à titre informatif, sans entrer dans l'excédent affiché.
 */
fun buildCompteDeResultatHtml(
    year: Int,
    produitsParRubrique: List<CrRubriqueGroup>,
    chargesParRubrique: List<CrRubriqueGroup>,
    horsResultatProduits: Map<String, Double> = emptyMap(),
    horsResultatCharges: Map<String, Double> = emptyMap(),
    // Valorisation du bénévolat de l'exercice (0.0 = rien à afficher). Informative, comme les
    // lignes hors-résultat : elle n'entre pas dans le calcul de l'excédent affiché plus bas.
    benevolatValorisation: Double = 0.0,
    settings: AppSettings
): String {
    // The generation date is read from the system clock on each call, so two renderings of the
    // same data can differ in their footer.
    val dateStr = formatDateFrReport(System.currentTimeMillis())
    // Totals add up the per-group totals rather than the individual lines, so the figures shown
    // match the bold rubric rows. An empty list gives 0.0.
    val totalProduits = produitsParRubrique.sumOf { it.total }
    val totalCharges = chargesParRubrique.sumOf { it.total }
    // Example: revenue groups of 1200.50 and 300.00 against expenses of 1700.00 give 1500.50 −
    // 1700.00 = −199.50, which is rendered with the 'negative' class.
    val excedent = totalProduits - totalCharges
    // A surplus of exactly zero, including −0.0 (which compares equal to 0), is treated as
    // positive and shown in green.
    val excededentClass = if (excedent >= 0) "positive" else "negative"
    // The off-result table appears only if at least one value on either side is strictly positive.
    // All-zero or negative maps, as well as empty ones, hide the whole block, heading and note
    // included.
    val hasHorsResultat = horsResultatProduits.values.any { it > 0.0 } || horsResultatCharges.values.any { it > 0.0 }

    // Each entry becomes an indented row with an escaped label. Entries with a zero or negative
    // amount are dropped, which keeps the rows consistent with the visibility test above.
    fun rows(map: Map<String, Double>) = map.entries
        .filter { (_, v) -> v > 0.0 }
        .joinToString("") { (label, amount) ->
            "<tr><td style='padding-left:24px'>${escapeHtml(label)}</td><td class='amount'>${fmt(amount)}</td></tr>"
        }

    // Ligne de rubrique suivie du détail par compte.
    fun rubriqueRows(groups: List<CrRubriqueGroup>) = groups.joinToString("") { groupe ->
        "<tr><td style='padding-left:24px;font-weight:bold'>${groupe.rubrique.label}</td>" +
            "<td class='amount' style='font-weight:bold'>${fmt(groupe.total)}</td></tr>" +
        groupe.lignes.joinToString("") { ligne ->
            "<tr><td style='padding-left:36px;color:#555'>${escapeHtml(ligne.label)}</td>" +
                "<td class='amount' style='color:#555'>${fmt(ligne.amount)}</td></tr>"
        }
    }

    // trimIndent strips the blank first and last lines of the raw string. Because the markup
    // starts at column zero, no other indentation is removed. The conditional sections interpolate
    // an empty string when hidden, so they leave only blank lines behind. The volunteer block
    // requires more than 0.01 to show, so a valuation of 0.01 or less is omitted entirely.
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
  .section-header td { background: #E8F5E9; font-weight: bold; font-size: 11px; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; }
  .result-row td { background: #004d00; color: white; font-weight: bold; font-size: 13px; }
  .amount { text-align: right; }
  .positive { color: #1B5E20; font-weight: bold; }
  .negative { color: #c62828; font-weight: bold; }
  .footer { margin-top: 20px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 6px; }
  .note { font-size: 9px; color: #888; font-style: italic; margin-top: 10px; }
</style>
</head>
<body>

<h1>Compte de Résultat — Exercice $year</h1>
<div class="subtitle">${escapeHtml(settings.mosqueName)} — ${escapeHtml(settings.mosqueAddress)} — SIRET/RNA : ${escapeHtml(settings.mosqueSiret)}</div>
<div class="subtitle">État exprimé en euros — Règlement ANC 2022-06</div>

<table>
  <tr><th>Libellé</th><th class="amount" style="width:140px">Montant (€)</th></tr>

  <tr class="section-header"><td colspan="2">PRODUITS D'EXPLOITATION</td></tr>
  ${rubriqueRows(produitsParRubrique)}
  <tr class="total-row"><td>TOTAL DES PRODUITS D'EXPLOITATION</td><td class='amount'>${fmt(totalProduits)}</td></tr>

  <tr><td colspan="2" style="height:8px;border:none;"></td></tr>

  <tr class="section-header"><td colspan="2">CHARGES D'EXPLOITATION</td></tr>
  ${rubriqueRows(chargesParRubrique)}
  <tr class="total-row"><td>TOTAL DES CHARGES D'EXPLOITATION</td><td class='amount'>${fmt(totalCharges)}</td></tr>

  <tr><td colspan="2" style="height:8px;border:none;"></td></tr>

  <tr class="result-row">
    <td>EXCÉDENT / DÉFICIT DE L'EXERCICE $year</td>
    <td class='amount $excededentClass'>${fmt(excedent)}</td>
  </tr>
</table>

${if (hasHorsResultat) """
<table style="margin-top:16px">
  <tr><th colspan="2">MOUVEMENTS DE TRÉSORERIE HORS RÉSULTAT (prêts — Qard Hassan)</th></tr>
  ${rows(horsResultatProduits)}
  ${rows(horsResultatCharges)}
</table>
<p class="note">Les prêts accordés/reçus déplacent de la trésorerie vers une créance ou une dette : ils n'affectent jamais l'excédent ci-dessus, mais sont rappelés ici pour une vue complète de l'exercice.</p>
""" else ""}

${if (benevolatValorisation > 0.01) """
<table style="margin-top:16px">
  <tr><th colspan="2">CONTRIBUTIONS VOLONTAIRES EN NATURE (bénévolat)</th></tr>
  <tr><td style='padding-left:24px'>Valorisation du bénévolat de l'exercice</td><td class='amount'>${fmt(benevolatValorisation)}</td></tr>
</table>
<p class="note">Une seule valorisation de ${fmt(benevolatValorisation)}, comptabilisée en miroir sur deux comptes réciproques
(${PcgMapping.BENEVOLAT_CHARGE.number} ${PcgMapping.BENEVOLAT_CHARGE.label} / ${PcgMapping.BENEVOLAT_PRODUIT.number} ${PcgMapping.BENEVOLAT_PRODUIT.label})
pour une vue complète de l'activité — ce n'est pas deux montants distincts, et cela n'a aucun effet sur l'excédent ni sur le Bilan.</p>
""" else ""}

<p class="note">* Postes issus du grand livre (plan comptable associatif).</p>

<div class="footer">
  Document généré le $dateStr par Amanah Compta — ${escapeHtml(settings.mosqueName)}
</div>
</body>
</html>
    """.trimIndent()
}

// -0.0 est ramené à 0.0 pour ne pas afficher "-0.00".
private fun fmt(v: Double): String = "%.2f".format(if (v == 0.0) 0.0 else v) + " €"
