/*
 * Builds the complete HTML text of the yearly accounting annex from the declaration fields, the
 * entity lists, totals already computed by the caller and the settings, and returns it as a single
 * string. Each list becomes table rows, or one grey "Néant" row when it is empty, before
 * everything is placed into one raw-string template. User-entered text goes through escapeHtml,
 * while numbers go through the local fmt helper. Nothing is shared between calls except the clock
 * read for the footer date.
 */
package pdf

import model.AnnexeDeclaration
import model.AppSettings
import model.EngagementHorsBilan
import model.EngagementType
import model.LegsDonation
import model.PartieLiee

/**
 * Modèle HTML de l'**Annexe comptable** (modèle établi selon le règlement ANC n°2018-06).
 *
 * Les données sont reprises telles quelles :
 *  - parties liées ([PartieLiee]) → §9 ;
 *  - engagements hors bilan ([EngagementHorsBilan]) → §10 ;
 *  - legs/donations/assurances-vie ([LegsDonation]) → §7, et §8 pour ceux grevés d'une clause
 *    d'inaliénabilité ([LegsDonation.clauseInalienabilite]) ;
 *  - champs déclaratifs ([AnnexeDeclaration]) → §2, §3 et §11 ;
 *  - les montants de fonds dédiés, subventions et bénévolat sont fournis déjà calculés par l'appelant.
 */
fun buildAnnexeHtml(
    year: Int,
    declaration: AnnexeDeclaration,
    partiesLiees: List<PartieLiee>,
    fondsDediesTotal: Double,
    subventionsTotal: Double,
    cvnTotal: Double,
    legs: List<LegsDonation>,
    settings: AppSettings,
    engagementsHorsBilan: List<EngagementHorsBilan> = emptyList(),
): String {
    // Reads the system clock at call time, so the footer date is when the HTML was built, not the
    // end of the fiscal year; two calls can print different dates.
    val dateStr = formatDateFrReport(System.currentTimeMillis())
    // Ramène -0.0 à 0.0 pour ne jamais afficher "-0,00 €"
    fun fmt(v: Double) = "%.2f €".format(if (v == 0.0) 0.0 else v)
    // Null, empty or whitespace-only text shows the grey "Non renseigné" placeholder. Otherwise
    // the text is escaped first and the newlines are replaced afterwards, so the inserted <br/>
    // tags are not themselves passed through escapeHtml.
    fun textBlock(v: String?) = if (v.isNullOrBlank()) "<span style='color:#aaa;font-style:italic'>Non renseigné</span>"
        else escapeHtml(v).replace("\n", "<br/>")

    // The colspan of 3 matches the three header cells of the §9 table and must change with them.
    // Amounts use fmt, whose "%.2f" format with no explicit locale follows the JVM default locale
    // for the decimal separator.
    val partiesLieesRows = if (partiesLiees.isEmpty())
        "<tr><td colspan='3' style='color:#aaa;font-style:italic'>Néant</td></tr>"
    else partiesLiees.joinToString("\n") { p ->
        "<tr><td>${escapeHtml(p.tiers)}</td><td>${escapeHtml(p.nature)}</td><td class='amount'>${fmt(p.montant)}</td></tr>"
    }
    // The colspan of 4 matches the four §7 headers (date, type, donor, value). The date is
    // dateReception passed through formatDateFrReport, and the type cell shows the enum's label.
    val legsRows = if (legs.isEmpty())
        "<tr><td colspan='4' style='color:#aaa;font-style:italic'>Néant</td></tr>"
    else legs.joinToString("\n") { l ->
        "<tr><td>${formatDateFrReport(l.dateReception)}</td><td>${l.type.label}</td>" +
            "<td>${escapeHtml(l.donateurTestateur)}</td><td class='amount'>${fmt(l.valeur)}</td></tr>"
    }
    // Only EngagementType.RECU is shown as "Reçu"; every other type value falls into "Donné". The
    // colspan of 4 matches the four §10 columns.
    val engagementsRows = if (engagementsHorsBilan.isEmpty())
        "<tr><td colspan='4' style='color:#aaa;font-style:italic'>Néant</td></tr>"
    else engagementsHorsBilan.joinToString("\n") { e ->
        val sens = if (e.type == EngagementType.RECU) "Reçu" else "Donné"
        "<tr><td>$sens</td><td>${escapeHtml(e.tiers)}</td><td>${escapeHtml(e.description)}</td>" +
            "<td class='amount'>${fmt(e.montantEstime)}</td></tr>"
    }
    // This is a subset of the same legs list, so a flagged item appears twice: once in §7 and
    // again in §8. For example, three legs with one flagged give three rows in §7 and one row in
    // §8.
    val biensInalienables = legs.filter { it.clauseInalienabilite }
    // A null dureeInalienabiliteMois shows as "—", and a value of 24 shows as "24 mois". Rows use
    // libelle as the asset name, while §7 uses the donor instead.
    val biensInalienablesRows = if (biensInalienables.isEmpty())
        "<tr><td colspan='4' style='color:#aaa;font-style:italic'>Néant</td></tr>"
    else biensInalienables.joinToString("\n") { l ->
        val duree = l.dureeInalienabiliteMois?.let { "$it mois" } ?: "—"
        "<tr><td>${escapeHtml(l.libelle)}</td><td>${formatDateFrReport(l.dateReception)}</td>" +
            "<td>$duree</td><td class='amount'>${fmt(l.valeur)}</td></tr>"
    }

    // The settings values are escaped once here and reused in the subtitle and §1. The footer
    // escapes mosqueName again on its own instead of reusing nom.
    val nom = escapeHtml(settings.mosqueName)
    val adresse = escapeHtml(settings.mosqueAddress)
    val sirete = escapeHtml(settings.mosqueSiret)
    val objet = escapeHtml(settings.mosqueObject)

    // The template lines start at column 0, so trimIndent mostly just drops the first and last
    // blank lines. In §11, an amount of 0.01 or less, including negatives, prints "Néant" instead
    // of a figure. The note block is emitted only when the note is not blank, so textBlock's
    // placeholder never appears there.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 11px; margin: 28px 36px; color: #000; }
  h1 { font-size: 14px; text-align: center; text-transform: uppercase; letter-spacing: 1px; margin-bottom: 2px; }
  /* page-break-after: avoid — sans ça, un titre pouvait rester seul en bas de page pendant que le tableau
     juste en dessous (désormais jamais scindé, voir table { page-break-inside: avoid } plus bas) partait
     intégralement à la page suivante. */
  h2 { font-size: 12px; margin-top: 18px; margin-bottom: 4px; page-break-after: avoid; }
  .subtitle { text-align: center; font-size: 10px; color: #555; margin-bottom: 16px; }
  /* page-break-inside: avoid — un tableau tombant pile à la limite d'une page pouvait laisser l'ossature de
     ses bordures (border-collapse) seule sur la page suivante, sans ligne de contenu. Sans risque ici : les
     tableaux de l'Annexe restent toujours courts (une ligne par legs/tranche/tiers/engagement). */
  table { width: 100%; border-collapse: collapse; margin-top: 4px; page-break-inside: avoid; }
  td, th { padding: 5px 10px; border: 1px solid #ccc; }
  th { background: #1B5E20; color: white; font-weight: bold; text-align: left; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; }
  .amount { text-align: right; }
  .textblock { border: 1px solid #ccc; padding: 8px; border-radius: 4px; margin-top: 4px; }
  .footer { margin-top: 20px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 6px; }
  .note { font-size: 9px; color: #888; font-style: italic; margin-top: 10px; }
</style>
</head>
<body>

<h1>Annexe comptable — Exercice $year</h1>
<div class="subtitle">$nom — $adresse — SIRET/RNA : $sirete</div>

<h2>1. Objet social</h2>
<div class="textblock">${objet}</div>

<h2>2. Faits marquants et activités de l'exercice</h2>
<div class="textblock">${textBlock(declaration.activitesExercice)}</div>

<h2>3. Règles et méthodes comptables</h2>
<div class="textblock">${textBlock(declaration.choixComptables)}</div>

<h2>4. Fonds propres et fonds dédiés</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Fonds dédiés à la clôture de l'exercice</td><td class="amount">${fmt(fondsDediesTotal)}</td></tr>
</table>
<p class="note">Voir le "Tableau de variation des fonds propres et fonds dédiés" (généré séparément) pour le détail ouverture/dotation/reprise/clôture.</p>

<h2>5. Subventions et concours publics</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Total des tranches de subvention perçues sur l'exercice</td><td class="amount">${fmt(subventionsTotal)}</td></tr>
</table>
<p class="note">Voir l'écran Subventions et le CROD/CER (généré séparément) pour le détail par financeur et par origine.</p>

<h2>6. Contributions volontaires en nature</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Bénévolat valorisé sur l'exercice</td><td class="amount">${fmt(cvnTotal)}</td></tr>
</table>

<h2>7. Legs, donations et assurances-vie</h2>
<table>
  <tr><th>Date</th><th>Type</th><th>Donateur / testateur</th><th class="amount">Valeur</th></tr>
  $legsRows
</table>

<h2>8. Biens grevés d'une clause d'inaliénabilité</h2>
<table>
  <tr><th>Bien</th><th>Date d'entrée</th><th>Durée de la clause</th><th class="amount">Valeur</th></tr>
  $biensInalienablesRows
</table>

<h2>9. Transactions avec des parties liées</h2>
<table>
  <tr><th>Tiers</th><th>Nature</th><th class="amount">Montant</th></tr>
  $partiesLieesRows
</table>

<h2>10. Engagements hors bilan</h2>
<table>
  <tr><th>Sens</th><th>Tiers</th><th>Description</th><th class="amount">Montant estimé</th></tr>
  $engagementsRows
</table>

<h2>11. Rémunérations des dirigeants</h2>
<table>
  <tr><th>Poste</th><th class="amount">Montant</th></tr>
  <tr><td>Total des rémunérations versées aux dirigeants sur l'exercice</td><td class="amount">${if (declaration.remunerationsDirigeants > 0.01) fmt(declaration.remunerationsDirigeants) else "Néant"}</td></tr>
</table>
${if (!declaration.remunerationsDirigeantsNote.isNullOrBlank())
    "<div class='textblock'>${textBlock(declaration.remunerationsDirigeantsNote)}</div>" else ""}

<p class="note">Document préparé à partir des données de gestion de l'application et des champs déclaratifs saisis par le trésorier — à faire relire par un expert-comptable avant tout dépôt officiel. Modèle établi selon le règlement ANC n°2018-06.</p>

<div class="footer">Document généré le $dateStr par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
</body>
</html>
""".trimIndent()
}
