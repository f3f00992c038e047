package pdf

import model.AppSettings

/**
 * Tableau de variation des fonds propres et fonds dédiés.
 *
 * Présente les mouvements de fonds propres et fonds dédiés de l'exercice
 * ainsi que le solde des fonds reportés liés aux legs/donations.
 *
 * @param year                              Exercice
 * @param fondsPropresOuverture             Report à nouveau à l'ouverture
 * @param dotationExcedent                   Excédent (ou déficit) de l'exercice
 * @param fondsPropresCloture                Report à nouveau à la clôture
 * @param fondsDediesOuverture               Solde à l'ouverture
 * @param dotationFondsDedies                Dotation
 * @param repriseFondsDedies                 Reprise (montant positif, affiché négatif)
 * @param fondsDediesCloture                 Solde à la clôture
 * @param fondsReportesLegsOuverture         Solde des fonds reportés liés aux legs à l'ouverture
 * @param fondsReportesLegsCloture           Solde des fonds reportés liés aux legs à la clôture
 * @param fondsDediesGenerositePublique      Part des fonds dédiés issue de la générosité du public
 * @param fondsDediesAutresRessources        Part des fonds dédiés issue des autres ressources affectées
 */
fun buildVariationFondsHtml(
    year: Int,
    fondsPropresOuverture: Double,
    dotationExcedent: Double,
    fondsPropresCloture: Double,
    fondsDediesOuverture: Double,
    dotationFondsDedies: Double,
    repriseFondsDedies: Double,
    fondsDediesCloture: Double,
    fondsReportesLegsOuverture: Double,
    fondsReportesLegsCloture: Double,
    settings: AppSettings,
    fondsDediesGenerositePublique: Double = 0.0,
    fondsDediesAutresRessources: Double = 0.0
): String {
    // The footer shows when the document was generated, not the year-end date.
    val dateStr = formatDateFrReport(System.currentTimeMillis())
    // This is derived rather than passed in, so the middle row always reconciles opening to
    // closing. Opening 10 000 and closing 8 500 give a movement of −1 500.
    val fondsReportesLegsMouvement = fondsReportesLegsCloture - fondsReportesLegsOuverture

    // Normalise -0.0 en 0.0 pour éviter l'affichage "-0,00"
    fun fmt(v: Double) = "%.2f".format(if (v == 0.0) 0.0 else v) + " €"

    // Closing balances are printed as passed and never recomputed from the rows above. Each table
    // adds up only if the caller's figures agree, e.g. 1 000 + 400 − 300 = 1 100 for dedicated
    // funds. Reprise comes in positive and is negated only for display, so 300 shows as a negative
    // amount. The breakdown block appears only when the closing dedicated balance exceeds 0.01, so
    // a zero, negative or rounding-residue balance hides it. Its two parts default to 0.0 and are
    // not checked against that balance. The "%.2f" format follows the default locale, so that
    // decides the decimal separator.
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
  .footer { margin-top: 20px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 6px; }
  .note { font-size: 9px; color: #888; font-style: italic; margin-top: 10px; }
</style>
</head>
<body>

<h1>Tableau de variation des fonds propres et fonds dédiés — Exercice $year</h1>
<div class="subtitle">${escapeHtml(settings.mosqueName)} — ${escapeHtml(settings.mosqueAddress)} — SIRET/RNA : ${escapeHtml(settings.mosqueSiret)}</div>

<h2>FONDS PROPRES</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Report à nouveau à l'ouverture (31/12/${year - 1})</td><td class="amount">${fmt(fondsPropresOuverture)}</td></tr>
  <tr><td>Excédent (ou déficit) de l'exercice $year</td><td class="amount">${fmt(dotationExcedent)}</td></tr>
  <tr class="total-row"><td>Report à nouveau à la clôture (31/12/$year)</td><td class="amount">${fmt(fondsPropresCloture)}</td></tr>
</table>

<h2>FONDS DÉDIÉS</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Solde à l'ouverture</td><td class="amount">${fmt(fondsDediesOuverture)}</td></tr>
  <tr><td>Dotation (engagements à réaliser sur ressources affectées)</td><td class="amount">${fmt(dotationFondsDedies)}</td></tr>
  <tr><td>Reprise (ressources affectées consommées)</td><td class="amount">${fmt(-repriseFondsDedies)}</td></tr>
  <tr class="total-row"><td>Solde à la clôture</td><td class="amount">${fmt(fondsDediesCloture)}</td></tr>
</table>

${if (fondsDediesCloture > 0.01) """
<h2 style="font-size:11px">Dont, par origine des ressources affectées</h2>
<table>
  <tr><th>Origine</th><th class="amount">Montant</th></tr>
  <tr><td>Part générosité du public (dons manuels, legs)</td><td class="amount">${fmt(fondsDediesGenerositePublique)}</td></tr>
  <tr><td>Part autres ressources affectées (subventions, etc.)</td><td class="amount">${fmt(fondsDediesAutresRessources)}</td></tr>
</table>
<p class="note">Ventilation au prorata de la composition historique des encaissements de chaque compte projet — obligation du compte d'emploi des ressources (CER) de rendre compte spécifiquement de l'usage et du report de la générosité du public.</p>
""" else ""}

<h2>FONDS REPORTÉS LIÉS AUX LEGS OU DONATIONS</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Solde à l'ouverture</td><td class="amount">${fmt(fondsReportesLegsOuverture)}</td></tr>
  <tr><td>Mouvement de l'exercice (réceptions, cessions, amortissement DTU)</td><td class="amount">${fmt(fondsReportesLegsMouvement)}</td></tr>
  <tr class="total-row"><td>Solde à la clôture</td><td class="amount">${fmt(fondsReportesLegsCloture)}</td></tr>
</table>

<p class="note">Dérivé du grand livre et des clôtures d'exercice déjà enregistrées — mêmes montants que ceux affichés sur le Bilan de l'exercice $year. Modèle établi selon le règlement ANC n°2018-06 — à faire relire par un expert-comptable.</p>

<div class="footer">Document généré le $dateStr par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
</body>
</html>
""".trimIndent()
}
