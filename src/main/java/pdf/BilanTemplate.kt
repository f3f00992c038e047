/*
 * Renders a balance sheet as one HTML string: an asset page followed by a liability page. Each
 * page shows current-year (n) and prior-year (n1) amounts. The figures come from a BilanData value
 * and the organisation identity comes from AppSettings. The public builder fills three text blocks
 * with rows produced by the private helpers below. Every helper formats its amounts through fmt.
 * The blocks only form a valid document when joined in order, because the first one opens the body
 * and the last one closes it.
 */
package pdf

import model.AppSettings

fun buildBilanHtml(bilan: BilanData, settings: AppSettings): String {
    val year = bilan.year
    // Taken from the clock at call time, so two runs on the same data differ in the footer date.
    val today = formatDateFrReport(System.currentTimeMillis())
    // Short aliases for the balance-sheet sections; each row below reads an n/n1 pair from one of
    // them.
    val ai = bilan.actifImmobilise
    val ac = bilan.actifCirculant
    val fp = bilan.fondsPropres
    val fd = bilan.fondsReportesDedies
    val pr = bilan.provisions
    val dt = bilan.dettes

    // Holds the doctype, the styles and the opening body tag, with no data interpolated. Classes
    // such as total-row, page-break and amount are referenced by the helper-generated rows and the
    // two page blocks.
    val css = """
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
  .section-header td { background: #E8F5E9; font-weight: bold; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; }
  .amount { text-align: right; white-space: nowrap; }
  .positive { color: #1B5E20; font-weight: bold; }
  .negative { color: #c62828; font-weight: bold; }
  .page-break { page-break-before: always; }
  .footer { margin-top: 20px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 6px; }
  .note { font-size: 9px; color: #888; font-style: italic; margin-top: 10px; }
</style>
</head>
<body>
""".trimIndent()

    // Settings text goes through escapeHtml, while year is an Int and is interpolated directly.
    // Fixed assets use five-column rows, and current assets use three columns labelled year and
    // year - 1. Totals are read from the data object's own total methods rather than summed from
    // the rendered rows.
    val actif = """
<h1>Bilan Actif — Exercice $year</h1>
<div class="subtitle">${escapeHtml(settings.mosqueName)} — ${escapeHtml(settings.mosqueAddress)} — SIRET/RNA : ${escapeHtml(settings.mosqueSiret)}</div>
<div class="subtitle">État exprimé en euros — 31/12/$year (comparatif au 31/12/${year - 1})</div>

<h2>ACTIF IMMOBILISÉ</h2>
<table>
  <tr><th>Poste</th><th class="amount">Brut</th><th class="amount">Amort./dépréc.</th><th class="amount">Net $year</th><th class="amount">Net ${year - 1}</th></tr>
  <tr class="section-header"><td colspan="5">Immobilisations incorporelles</td></tr>
  ${rowMontant5("Frais d'établissement", ai.fraisEtablissement)}
  ${rowMontant5("Frais de recherche et de développement", ai.fraisRD)}
  ${rowMontant5("Donations temporaires d'usufruit", ai.donationsTemporairesUsufruit)}
  ${rowMontant5("Concessions, brevets, licences, logiciels", ai.concessionsBrevetsLogiciels)}
  ${rowMontant5("Immobilisations incorporelles en cours", ai.immobilisationsIncorporellesEnCours)}
  ${rowMontant5("Avances et acomptes", ai.avancesAcomptesIncorporelles)}
  <tr class="section-header"><td colspan="5">Immobilisations corporelles</td></tr>
  ${rowMontant5("Terrains", ai.terrains)}
  ${rowImmo("Constructions", ai.constructions)}
  ${rowImmo("Installations techniques, matériel et outillage", ai.installationsTechniques)}
  ${rowMontant5("Immobilisations corporelles en cours", ai.immobilisationsCorporellesEnCours)}
  ${rowMontant5("Avances et acomptes", ai.avancesAcomptesCorporelles)}
  ${rowMontant5("Biens reçus par legs ou donations destinés à être cédés", ai.biensRecusLegsDestinesCession)}
  <tr class="section-header"><td colspan="5">Immobilisations financières</td></tr>
  ${rowMontant5("Participations et créances rattachées", ai.participationsCreancesRattachees)}
  ${rowMontant5("Autres titres immobilisés", ai.autresTitresImmobilises)}
  ${rowMontant5("Prêts accordés (Qard Hassan)", ai.pretsAccordes)}
  ${rowMontant5("Autres immobilisations financières", ai.autresImmobilisationsFinancieres)}
  <tr class="section-header"><td colspan="5">Autres postes</td></tr>
  ${rowMontant5("Frais d'émission des emprunts à étaler", ai.fraisEmissionEmprunts)}
  ${rowMontant5("Primes de remboursement des emprunts", ai.primesRemboursementEmprunts)}
  ${totalRow5("TOTAL ACTIF IMMOBILISÉ", ai.totalBrut(), ai.totalAmortissements(), ai.totalNet())}
</table>

<h2>ACTIF CIRCULANT</h2>
<table>
  <tr><th>Poste</th><th class="amount">$year</th><th class="amount">${year - 1}</th></tr>
  ${row("Stocks et en-cours", ac.stocks)}
  ${row("Créances clients, usagers et comptes rattachés", ac.creancesClientsUsagers)}
  ${row("Créances reçues par legs ou donations", ac.creancesLegsDonations)}
  ${row("Autres créances", ac.autresCreances)}
  ${row("Valeurs mobilières de placement", ac.valeursMobilieresPlacement)}
  ${row("Instruments de trésorerie", ac.instrumentsTresorerie)}
  ${row("Disponibilités (trésorerie nette)", ac.disponibilites)}
  ${row("Charges constatées d'avance", ac.chargesConstateesAvance)}
  ${totalRow3("TOTAL ACTIF CIRCULANT", ac.total())}
  ${row("Écarts de conversion Actif", bilan.ecartsConversionActif)}
  ${totalRow3("TOTAL ACTIF", bilan.totalActif())}
</table>

<p class="note">Postes à 0,00 € structurellement non suivis par l'application à ce jour (stocks, créances, immobilisations incorporelles dont donations temporaires d'usufruit, legs et donations) — à vérifier/compléter manuellement avant tout dépôt officiel. Modèle établi selon le règlement ANC n°2018-06 — à faire relire par un expert-comptable.</p>

<div class="footer">Document généré le $today par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
""".trimIndent()

    // The leading page-break div starts the liability side on a new printed page, through the
    // page-break-before rule in the styles. This block also closes body and html.
    val passif = """
<div class="page-break"></div>

<h1>Bilan Passif — Exercice $year</h1>
<div class="subtitle">${escapeHtml(settings.mosqueName)} — ${escapeHtml(settings.mosqueAddress)} — SIRET/RNA : ${escapeHtml(settings.mosqueSiret)}</div>
<div class="subtitle">État exprimé en euros — 31/12/$year (comparatif au 31/12/${year - 1})</div>

<table>
  <tr><th>Poste</th><th class="amount">$year</th><th class="amount">${year - 1}</th></tr>

  <tr class="section-header"><td colspan="3">FONDS PROPRES</td></tr>
  ${row("Fonds propres sans droit de reprise", fp.fondsPropresSansDroitReprise)}
  ${row("Fonds propres avec droit de reprise", fp.fondsPropresAvecDroitReprise)}
  ${row("Écarts de réévaluation", fp.ecartsReevaluation)}
  ${row("Réserves", fp.reserves)}
  ${row("Report à nouveau", fp.reportANouveau)}
  ${row("Excédent (ou déficit) de l'exercice", fp.excedentExercice, colored = true)}
  ${row("Fonds propres consomptibles", fp.fondsPropresConsomptibles)}
  ${row("Subventions d'investissement", fp.subventionsInvestissement)}
  ${row("Provisions réglementées", fp.provisionsReglementees)}
  ${totalRow3("TOTAL I — FONDS PROPRES", fp.total())}

  <tr class="section-header"><td colspan="3">FONDS REPORTÉS ET DÉDIÉS</td></tr>
  ${row("Fonds reportés liés aux legs ou donations", fd.fondsReportesLegsDonations)}
  ${row("Fonds dédiés (ressources affectées non encore consommées)", fd.fondsDedies)}
  ${totalRow3("TOTAL II — FONDS REPORTÉS ET DÉDIÉS", fd.total())}

  <tr class="section-header"><td colspan="3">PROVISIONS</td></tr>
  ${row("Provisions pour risques", pr.provisionsPourRisques)}
  ${row("Provisions pour charges", pr.provisionsPourCharges)}
  ${totalRow3("TOTAL III — PROVISIONS", pr.total())}

  <tr class="section-header"><td colspan="3">DETTES</td></tr>
  ${row("Emprunts obligataires et assimilés", dt.empruntsObligataires)}
  ${row("Emprunts et dettes auprès des établissements de crédit", dt.empruntsEtablissementsCredit)}
  ${row("Emprunts et dettes financières diverses (Qard Hassan)", dt.empruntsDettesFinancieresDiverses)}
  ${row("Dettes fournisseurs et comptes rattachés", dt.dettesFournisseurs)}
  ${row("Dettes des legs ou donations", dt.dettesLegsDonations)}
  ${row("Dettes fiscales et sociales", dt.dettesFiscalesSociales)}
  ${row("Dettes sur immobilisations et comptes rattachés", dt.dettesSurImmobilisations)}
  ${row("Autres dettes", dt.autresDettes)}
  ${row("Produits constatés d'avance", dt.produitsConstatesAvance)}
  ${totalRow3("TOTAL IV — DETTES", dt.total())}

  ${row("Écarts de conversion Passif", bilan.ecartsConversionPassif)}
  ${totalRow3("TOTAL PASSIF (I + II + III + IV)", bilan.totalPassif())}
</table>

<p class="note">Établi à partir des données de gestion de l'application (comptabilité de trésorerie), pas d'une comptabilité d'engagement complète. Postes à 0,00 € structurellement non suivis par l'application à ce jour — à vérifier/compléter manuellement avant tout dépôt officiel : stocks, créances clients/usagers, créances et dettes liées à des legs ou donations, dettes fournisseurs, dettes fiscales et sociales, provisions pour risques et charges, immobilisations incorporelles (dont donations temporaires d'usufruit), fonds reportés liés aux legs ou donations.<br/>
* Le "Report à nouveau" est le solde figé de la clôture de l'exercice précédent (voir Journal / Grand livre — Clôtures d'exercice), pas un recalcul depuis la trésorerie actuelle.<br/>
* Les Disponibilités reflètent le grand livre (comptes 512/530) : un mouvement de caisse saisi sans compte lié n'y apparaît pas. Modèle établi selon le règlement ANC n°2018-06 (comptes annuels des associations, système de base) — à faire relire par un expert-comptable avant tout usage officiel (dépôt de comptes, contrôle, etc.).</p>

<div class="footer">Document généré le $today par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
</body>
</html>
""".trimIndent()

    // The order matters: css opens body, and only passif closes it. trimIndent strips the edge
    // newlines, so the blocks join directly, for example "<body>" immediately followed by "<h1>".
    return css + actif + passif
}

/**
 * Comparing -0.0 == 0.0 is true for Double, so negative zero prints as 0.00 instead of -0.00. This
 * case arises whenever a zero depreciation is negated by rowImmo or totalRow5. The number format
 * follows the default locale, so the separator may be a point or a comma.
 */
private fun fmt(v: Double) = "%.2f €".format(if (v == 0.0) 0.0 else v)
/**
 * Zero counts as positive, so a break-even result is styled like a surplus.
 */
private fun signClass(v: Double) = if (v >= 0.0) "positive" else "negative"

/**
 * The label is inserted verbatim, without escaping, so callers must pass text that is already
 * valid HTML. Colouring applies separately to each year, so a surplus in n and a deficit in n1 get
 * different classes.
 */
private fun row(label: String, m: BilanMontant, colored: Boolean = false): String {
    val classN = if (colored) "amount ${signClass(m.n)}" else "amount"
    val classN1 = if (colored) "amount ${signClass(m.n1)}" else "amount"
    return "<tr><td style='padding-left:24px'>$label</td><td class='$classN'>${fmt(m.n)}</td><td class='$classN1'>${fmt(m.n1)}</td></tr>"
}

/**
 * Emits a header row spanning the three columns of the passif-style table.
 */
private fun sectionHeader3(title: String) =
    "<tr class='section-header'><td colspan='3'>$title</td></tr>"

/**
 * Label cells here carry no left padding, unlike row, so totals sit flush with the section
 * headers.
 */
private fun totalRow3(label: String, m: BilanMontant) =
    "<tr class='total-row'><td>$label</td><td class='amount'>${fmt(m.n)}</td><td class='amount'>${fmt(m.n1)}</td></tr>"

// 5 colonnes : Brut, Amortissements, Net N, Net N-1
private fun rowImmo(label: String, immo: BilanImmobilisation): String =
    "<tr><td style='padding-left:24px'>$label</td>" +
    "<td class='amount'>${fmt(immo.brut.n)}</td>" +
    "<td class='amount'>${fmt(-immo.amortissement.n)}</td>" +
    "<td class='amount'>${fmt(immo.net.n)}</td>" +
    "<td class='amount'>${fmt(immo.net.n1)}</td></tr>"

/**
 * Lets plain amounts share the five-column layout by wrapping m as the first argument, with
 * BilanMontant.ZERO as the second. The depreciation cell therefore shows the negated amortissement
 * of that wrapper, which fmt renders without a minus sign when it is zero.
 */
private fun rowMontant5(label: String, m: BilanMontant) =
    rowImmo(label, BilanImmobilisation(m, BilanMontant.ZERO))

/**
 * Mirrors rowImmo's column order and the negation of the depreciation value, but takes three
 * separate totals instead of one BilanImmobilisation.
 */
private fun totalRow5(label: String, brut: BilanMontant, amort: BilanMontant, net: BilanMontant) =
    "<tr class='total-row'><td>$label</td>" +
    "<td class='amount'>${fmt(brut.n)}</td>" +
    "<td class='amount'>${fmt(-amort.n)}</td>" +
    "<td class='amount'>${fmt(net.n)}</td>" +
    "<td class='amount'>${fmt(net.n1)}</td></tr>"
