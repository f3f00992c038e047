/*
 * Renders a printable collection sheet for one MosqueeCollection as an HTML string: general
 * information, an amount breakdown, a three-cell validation block and optional notes. The caller
 * supplies how much of the card amount has been matched in bank (cbReconciled), plus optional
 * base64 PNG images for two validator signatures and a stamp. Dates pass through
 * formatDateFrLocal. Each signature cell is produced by signatureArea, which draws an image only
 * when one is given.
 */
package pdf

import java.util.Calendar

import model.AppSettings
import model.MosqueeCollection

/**
 * The three image parameters default to null, so a sheet can be printed before signing; each empty
 * cell then shows just the line and caption.
 */
fun buildCollectionSheetHtml(
    collection: MosqueeCollection,
    cbReconciled: Double,
    settings: AppSettings,
    validator1SignatureBase64: String? = null,
    validator2SignatureBase64: String? = null,
    stampBase64: String? = null
): String {
    val dateStr = formatDateFrLocal(collection.date)
    // A missing bank deposit date shows an em dash; the deposit reference is appended after it in
    // the table only when non-blank.
    val depositStr = collection.bankDepositDate?.let { formatDateFrLocal(it) } ?: "—"
    // Status text for the card row's Remarque column.
    val cbStatus = when {
        // An amountCard of zero or less gives an empty string, and the card row itself is left out
        // of the amounts table.
        collection.amountCard <= 0 -> ""
        // The 0.01 tolerance absorbs floating-point rounding. With amountCard 120.00 and
        // cbReconciled 119.995, 119.995 ≥ 119.99 counts as reconciled. At 119.50 the partial form
        // is shown instead, with both amounts to two decimals.
        cbReconciled >= collection.amountCard - 0.01 -> "Rapproché en banque"
        else -> "Rapproché : ${"%.2f".format(cbReconciled)} € / ${"%.2f".format(collection.amountCard)} €"
    }

    // Empty optional fields fall back to "—" (location, responsible) or a non-breaking space
    // (validator names), so cells keep their content. The Notes section appears only for non-blank
    // notes. The footer date is taken from the clock at render time, and trimIndent removes the
    // blank first and last lines.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  body { font-family: Arial, sans-serif; font-size: 11px; margin: 24px; color: #000; }
  h1 { font-size: 15px; text-align: center; border-bottom: 2px solid #1B5E20; padding-bottom: 6px; }
  h2 { font-size: 12px; background: #1B5E20; color: white; padding: 4px 8px; margin-top: 16px; }
  table { width: 100%; border-collapse: collapse; margin-top: 6px; }
  td, th { padding: 5px 8px; border: 1px solid #ccc; }
  th { background: #f0f4f0; font-weight: bold; }
  .label { width: 38%; color: #555; font-weight: bold; border: none; }
  .value { border: none; }
  .total-row td { background: #1B5E20; color: white; font-weight: bold; font-size: 13px; }
  .sig-table { margin-top: 32px; width: 100%; border-collapse: collapse; }
  .sig-table td { border: 1px solid #999; padding: 8px; height: 60px; vertical-align: top; width: 33%; }
  .sig-photo { max-width: 90%; max-height: 44px; margin: 4px 0 2px 0; }
  .sig-line { border-bottom: 1px solid #555; width: 85%; height: 1px; margin: 10px auto 0 auto; }
  .sig-caption { text-align: center; font-size: 9px; color: #666; margin-top: 3px; }
  .footer { margin-top: 24px; font-size: 9px; color: #777; border-top: 1px solid #ccc; padding-top: 8px; }
</style>
</head>
<body>

<h1>FEUILLE DE COLLECTE</h1>
<p style="text-align:center;font-weight:bold;">${escapeHtml(settings.mosqueName)}</p>

<h2>Informations générales</h2>
<table>
  <tr><td class="label">Événement :</td><td class="value"><strong>${escapeHtml(collection.eventName)}</strong></td>
      <td class="label">Date :</td><td class="value"><strong>$dateStr</strong></td></tr>
  <tr><td class="label">Lieu :</td><td class="value">${escapeHtml(collection.location ?: "—")}</td>
      <td class="label">Responsable :</td><td class="value">${escapeHtml(collection.responsible ?: "—")}</td></tr>
  <tr><td class="label">Catégorie :</td><td class="value">${collection.category.label}</td>
      <td class="label">Dépôt bancaire :</td><td class="value">$depositStr${if (!collection.bankDepositRef.isNullOrBlank()) " — Réf: ${escapeHtml(collection.bankDepositRef)}" else ""}</td></tr>
</table>

<h2>Détail des montants</h2>
<table>
  <tr><th>Type</th><th>Montant (€ )</th><th>Remarque</th></tr>
  <tr><td>Pièces de monnaie</td><td>${"%.2f".format(collection.amountCoins)} €</td><td></td></tr>
  <tr><td>Billets</td><td>${"%.2f".format(collection.amountBills)} €</td><td></td></tr>
  ${if (collection.amountCard > 0) "<tr><td>CB / TPE</td><td>${"%.2f".format(collection.amountCard)} €</td><td>$cbStatus</td></tr>" else ""}
  <tr class="total-row"><td>TOTAL COLLECTÉ</td><td>${"%.2f".format(collection.total)} €</td><td></td></tr>
</table>

<h2>Validation (2 signatures requises)</h2>
<table class="sig-table">
  <tr>
    <td>
      <strong>Validateur 1</strong><br/>
      ${collection.validator1?.let { escapeHtml(it) } ?: "&#160;"}<br/><br/>
      ${signatureArea(validator1SignatureBase64, "Signature")}
    </td>
    <td>
      <strong>Validateur 2</strong><br/>
      ${collection.validator2?.let { escapeHtml(it) } ?: "&#160;"}<br/><br/>
      ${signatureArea(validator2SignatureBase64, "Signature")}
    </td>
    <td>
      <strong>Cachet association</strong><br/><br/>
      ${signatureArea(stampBase64, "Cachet")}
    </td>
  </tr>
</table>

${if (!collection.notes.isNullOrBlank()) "<h2>Notes</h2><p>${escapeHtml(collection.notes)}</p>" else ""}

<div class="footer">
  Document généré par Amanah Compta — ${escapeHtml(settings.mosqueName)} — ${formatDateFrLocal(System.currentTimeMillis())}
</div>
</body>
</html>
    """.trimIndent()
}

/**
 * Formats epoch milliseconds as zero-padded day/month/year using Calendar's default time zone, so
 * the same instant can print a different day on a device set to another zone.
 */
private fun formatDateFrLocal(epochMillis: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = epochMillis }
    // Calendar.MONTH is zero-based, hence the +1: day 5 with month index 2 prints "05/03/"
    // followed by the four-digit year.
    return "%02d/%02d/%04d".format(
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.MONTH) + 1,
        cal.get(Calendar.YEAR)
    )
}

/**
 * Builds one signature cell body: an optional centred image, then always a rule and a caption.
 */
private fun signatureArea(base64: String?, caption: String): String = buildString {
    if (base64 != null) {
        // The string is embedded after a PNG data-URI prefix, so it must be bare base64 without a
        // "data:" header of its own.
        append("<div style=\"text-align:center;\"><img src=\"data:image/png;base64,")
        append(base64)
        append("\" class=\"sig-photo\" /></div>")
    }
    // The rule and caption are written even when an image is present, leaving a place for a hand
    // signature under or instead of the photo.
    append("<div class=\"sig-line\"></div>")
    append("<div class=\"sig-caption\">")
    append(caption)
    append("</div>")
}
