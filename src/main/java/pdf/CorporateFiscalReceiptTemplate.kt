/*
 * Builds the HTML of a two-page French corporate donation tax receipt from one donation, its donor
 * and the organisation settings, and returns the whole document as one string. The builder first
 * prepares the optional signature and stamp images and a local checkbox helper. It then derives
 * every shown value: the reference, the company identity, the amount in figures and in words, the
 * two dates, the region flag, the in-kind flag and the payment kind. All of these are interpolated
 * into a fixed template. Page 1 describes the beneficiary and ticks one status box by region, and
 * page 2 describes the company and places the amount in either the in-kind or the payment section.
 * Two private helpers turn epoch milliseconds into a numeric date and a long French date through
 * the default Calendar.
 */
package pdf

import java.util.Calendar
import java.util.Locale
import model.AppSettings
import model.Donation
import model.DonationCategory
import model.Donor
import model.PaymentMethod

/**
 * Reçu fiscal entreprises – Cerfa 2041-MEC-SD — HTML.
 * Case cochée = rectangle bordé contenant un X (non texte brut).
 * Signature : placée en corps de page (img dans HTML) via signatureBase64 + stampBase64.
 */
fun buildCorporateFiscalReceiptHtml(
    receiptNumber:   Int,
    donation:        Donation,
    donor:           Donor,
    settings:        AppSettings,
    signatureBase64: String? = null,
    stampBase64:     String? = null
): String {

    // ── Signature/cachet placés en corps de page (img dans la boîte sig-box) ──
    val sigBoxContent = buildString {
        // Each image is appended only when its base64 argument is non-null, so with both null the
        // signature box stays an empty bordered frame that can be signed by hand after printing.
        if (signatureBase64 != null) {
            // The argument goes straight after a fixed PNG data-URI prefix, so callers must pass
            // bare base64 data rather than a full data URI. The 45% width cap lets two images
            // share the box side by side.
            append("<img src=\"data:image/png;base64,$signatureBase64\" style=\"max-width:45%;max-height:100%;vertical-align:middle;\" />")
        }
        // The stamp is appended after the signature, so when both are present it follows the
        // signature in the inline flow of the centred box.
        if (stampBase64 != null) {
            append("<img src=\"data:image/png;base64,$stampBase64\" style=\"max-width:45%;max-height:100%;vertical-align:middle;\" />")
        }
    }

    // Case : rectangle bordé avec un vrai caractère X centré
    fun cb(checked: Boolean): String {
        // Tableau 1x1
        val sz = "10px"
        // Each box is a one-cell table with a fixed 10px size and this border, so it keeps its
        // square shape inline with the label text. A plain character would not draw a frame.
        val bdr = "1.2px solid #000"
        // An unchecked cell gets a non-breaking space instead of nothing, so the cell is never
        // empty and still draws its full 10px frame.
        val ch = if (checked) "X" else "&#160;"
        return "<table style=\"display:inline-table;" +
            "width:$sz;height:$sz;border-collapse:collapse;" +
            "vertical-align:middle;margin-right:4px;\">" +
            "<tr>" +
            "<td style=\"width:$sz;height:$sz;max-height:$sz;" +
            "border:$bdr;text-align:center;" +
            "vertical-align:middle;font-size:6pt;" +
            "line-height:7px;font-weight:bold;padding:0;" +
            "overflow:hidden;\">$ch</td>" +
            "</tr>" +
            "</table>"
    }

    // ── Données ──
    val year          = Calendar.getInstance().get(Calendar.YEAR)
    // The year comes from the current clock, not from the donation date, and the number is
    // zero-padded to at least three digits. For example, receiptNumber 7 gives "<year>-007", while
    // 1234 keeps all four digits as "<year>-1234".
    val receiptRef    = "$year-${"%03d".format(receiptNumber)}"
    // ifBlank turns an empty or whitespace-only company into null, so the elvis falls back to the
    // name stored on the donation in both the null case and the blank case.
    val companyName   = donor.company?.ifBlank { null } ?: donation.donorName
    // A missing legal form, SIREN, address or postal code becomes an empty string. Its label is
    // then printed with nothing after it, except the address row, which the template leaves out
    // when blank.
    val legalForm     = donor.legalForm ?: ""
    val siren         = donor.siren ?: ""
    val donorAddress  = donor.address ?: ""
    val donorPostal   = donor.postalCode ?: ""
    // Uppercasing with Locale.ROOT gives the same result on every device locale, so letters such
    // as "i" are not turned into locale-specific capitals.
    val donorCity     = donor.city?.uppercase(Locale.ROOT) ?: ""
    // The same wording is printed twice on page 2: once in the in-kind or payment section,
    // whichever applies, and once more under the total box.
    val amountWords   = amountToWords(donation.amount)
    // The amount is formatted with two decimals, and any dot separator is swapped for a French
    // comma. For example, 1234.5 gives "1234.50", which becomes "1234,50 €"; no thousands
    // separator is added.
    val amountStr     = "%.2f".format(donation.amount).replace(".", ",") + " €"
    // donation.date is read as epoch milliseconds and printed as day/month/year with zero-padding.
    val dateStr       = formatDateFr(donation.date)
    // The signing date above the signature box is the time the HTML is generated, written in long
    // French form, not the donation date.
    val receiptDateLong = formatDateLongFr(System.currentTimeMillis())
    // The RNA is preferred, and the SIRET is used only when the RNA is blank. The final ifBlank
    // turns a whitespace-only fallback into an empty string. For example, RNA "" with SIRET "123"
    // gives "123".
    val sirenOrRna    = settings.mosqueRna.ifBlank { settings.mosqueSiret }.ifBlank { "" }
    // Only the exact string matches. Any other value, including a different letter case, counts as
    // outside Alsace-Moselle: that ticks the general-interest box on page 1 and bolds the
    // "Association loi 1901" line instead of the worship-association line.
    val isAlsaceMoselle = settings.mosqueRegion == "ALSACE_MOSELLE"
    // This flag routes the amount on page 2. In-kind donations fill the in-kind box, the words and
    // the notes paragraph, while other donations fill the payment box and its words. The box that
    // does not apply shows "0,00 €", and the final total box always shows the amount.
    val isInKind      = donation.category == DonationCategory.IN_KIND
    // The when has no else branch, so adding a constant to PaymentMethod makes this expression
    // fail to compile until the new constant is mapped to one of the template keys.
    val formeVersement = when (donation.paymentMethod) {
        // These keys are compared against the same literals in the checkbox calls of the template,
        // so a spelling change here must also be made there or no box is ticked.
        PaymentMethod.CASH     -> "espece"
        PaymentMethod.CHECK    -> "cheque"
        PaymentMethod.TRANSFER -> "virement"
        // Card payments share the transfer key because the form has a single box for transfer,
        // direct debit or card. As a result, exactly one of the first three payment boxes is
        // ticked and "Autre" never is.
        PaymentMethod.CARD     -> "virement"
    }

    // trimIndent drops the blank first and last lines, so the output starts at the doctype. Each
    // .page div forces a page break after it, and the last-child rule cancels that on page 2 so no
    // blank third page is printed. User text goes through escapeHtml.
    return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<style>
  @page { size: A4; margin: 0; }
  * { box-sizing: border-box; margin: 0; padding: 0; }
  body { font-family: Arial, Helvetica, sans-serif; font-size: 9pt; color: #000; }

  .page { width: 210mm; min-height: 297mm; padding: 14mm 16mm 12mm 16mm; page-break-after: always; }
  .page:last-child { page-break-after: auto; }

  .hdr { width: 100%; border-collapse: collapse; margin-bottom: 8px; }
  .hdr td { padding: 0; vertical-align: top; }
  .hdr-cerfa { width: 22%; font-size: 7.5pt; }
  .hdr-title { text-align: center; }
  .hdr-title .t1 { font-size: 12pt; font-weight: bold; }
  .hdr-title .t2 { font-size: 8pt; font-style: italic; margin-top: 2px; }
  .hdr-num { width: 22%; text-align: right; }
  .hdr-num .label { font-size: 7.5pt; }
  .hdr-num .box { display: inline-block; border: 1.5px solid #000; padding: 3px 10px; font-weight: bold; font-size: 10pt; margin-top: 3px; }

  .benef { border: 1.2px solid #000; margin: 8px 0 6px 0; }
  .benef-hdr { text-align: center; font-weight: bold; font-size: 11pt; padding: 5px 8px; border-bottom: 1.2px solid #000; letter-spacing: 0.5px; }
  .benef-body { padding: 6px 12px; }
  .lbl { font-weight: bold; }
  .row { margin: 3px 0; }

  .section-title { font-weight: bold; font-size: 9.5pt; margin: 10px 0 5px 0; }
  .cb-line { font-size: 8.2pt; margin: 2px 0; line-height: 1.3; }
  .indent { padding-left: 18px; font-size: 8pt; line-height: 1.3; }
  hr.sep { border: none; border-top: 1px solid #000; margin: 8px 0; }

  .fn { font-size: 7.5pt; margin-top: 10px; }
  .fn p { margin: 1px 0; }

  .don-box { border: 1.2px solid #000; margin: 0 0 8px 0; }
  .don-hdr { text-align: center; font-weight: bold; font-size: 11pt; padding: 5px 8px; border-bottom: 1.2px solid #000; }
  .don-body { padding: 8px 12px; }
  .don-row { display: table; width: 100%; margin: 5px 0; }
  .don-col { display: table-cell; width: 50%; vertical-align: top; }

  .para { margin: 6px 0; line-height: 1.5; }

  .amt-box { border: 1.2px solid #000; text-align: center; padding: 5px 12px; margin: 6px auto; width: 50%; font-size: 12pt; font-weight: bold; }
  .words-box { border: 1.2px solid #000; text-align: center; padding: 5px 12px; margin: 4px auto; width: 70%; font-style: italic; font-size: 9pt; }

  .form-row { margin: 5px 0; }
  .bold { font-weight: bold; }

  .bottom-area { display: table; width: 100%; margin-top: 12px; }
  .fn-col { display: table-cell; width: 52%; vertical-align: top; font-size: 7.5pt; line-height: 1.4; padding-right: 10px; }
  .sig-col { display: table-cell; width: 48%; vertical-align: top; text-align: right; }
  .sig-date { display: inline-block; border: 1.2px solid #000; padding: 4px 16px; font-weight: bold; font-size: 9.5pt; margin-bottom: 0; }
  .sig-box { border: 1.2px solid #000; width: 65mm; height: 30mm; display: inline-block; text-align: center; font-size: 7.5pt; padding: 5px; line-height: 1.5; }
  .sig-note { font-size: 7pt; color: #555; text-align: right; margin-top: 2px; }

  .footer { font-size: 7pt; color: #888; text-align: center; margin-top: 14px; border-top: 1px solid #ddd; padding-top: 4px; }
</style>
</head>
<body>

<!-- ==================== PAGE 1 ==================== -->
<div class="page">

  <table class="hdr">
    <tr>
      <td class="hdr-cerfa">2041-MEC-SD<br/>N° Cerfa : 16216*03</td>
      <td class="hdr-title">
        <div class="t1">Reçu des dons et versements effectués par les entreprises</div>
        <div class="t2">au titre de l'article 238 bis du code général des impôts</div>
      </td>
      <td class="hdr-num">
        <div class="label">Numéro d'ordre du reçu</div>
        <div class="box">$receiptRef</div>
      </td>
    </tr>
  </table>

  <div class="benef">
    <div class="benef-hdr">Organisme bénéficiaire des dons et versements</div>
    <div class="benef-body">
      <div class="row"><span class="lbl">Dénomination de l'organisme :</span></div>
      <div class="row">${escapeHtml(settings.mosqueName)}</div>
      <div class="row"><span class="lbl">Numéro SIREN ou RNA1 :</span>&#160;&#160;${escapeHtml(sirenOrRna)}</div>
      <div class="row"><span class="lbl">Adresse :</span></div>
      <div class="row">${escapeHtml(settings.mosqueAddress)}</div>
      <div class="row">Code Postal ${escapeHtml(settings.mosquePostalCode)} Commune ${escapeHtml(settings.mosqueCity)}</div>
      <div class="row"><span class="lbl">Pays :</span> FRANCE</div>
      <div class="row"><span class="lbl">Objet<sup>2</sup> :</span></div>
      <div class="row">${escapeHtml(settings.mosqueObject)}</div>
    </div>
  </div>

  <div class="section-title">Cochez la case qui vous concerne :</div>

  <div class="cb-line">${cb(!isAlsaceMoselle)} Œuvre ou organisme d'intérêt général ayant un caractère philanthropique, éducatif, scientifique, social,</div>
  <div class="indent">humanitaire, sportif, familial, culturel ou concourant à l'égalité entre les femmes et les hommes, à la mise en</div>
  <div class="indent">valeur du patrimoine artistique, à la défense de l'environnement naturel ou à la diffusion de la culture, de la</div>
  <div class="indent">langue et des connaissances scientifiques françaises. Précisez si vous êtes :</div>
  <div class="indent">${if (!isAlsaceMoselle) "<b>o Association loi 1901</b>" else "o Association loi 1901"}</div>
  <div class="indent">o Association ou fondation reconnue d'utilité publique par décret / arrêté (Moselle, Bas-Rhin, Haut-Rhin)</div>
  <div class="indent">o Fondation universitaire ou fondation partenariale (articles L.719-12 et L.719-13 du code de l'éducation)</div>
  <div class="indent">o Fondation d'entreprise&#160;&#160;&#160;&#160;o Musée de France</div>
  <div class="indent">o Organisme fournissant gratuitement une aide alimentaire, des soins médicaux ou des produits de première</div>
  <div class="indent">nécessité, ou favorisant le logement de personnes en difficulté&#160;&#160;&#160;&#160;o Autres (précisez<sup>3</sup>) :</div>

  <div class="cb-line">${cb(isAlsaceMoselle)} <span${if (isAlsaceMoselle) " style=\"font-weight:bold\"" else ""}>Association cultuelle ou établissement public des cultes reconnus d'Alsace-Moselle</span></div>

  <div class="cb-line">${cb(false)} Établissement d'enseignement supérieur ou d'enseignement artistique public ou privé, d'intérêt général, à</div>
  <div class="indent">but non lucratif</div>

  <div class="cb-line">${cb(false)} Établissement d'enseignement supérieur consulaire (article L.711-17 du code de commerce)</div>

  <div class="cb-line">${cb(false)} Société ou organisme agréé par le ministre chargé du budget (recherche scientifique et technique — art. 4</div>
  <div class="indent">ordonnance n° 58-882 du 25/09/1958). Date de l'agrément : &#8230; / &#8230; / &#8230;</div>

  <div class="cb-line">${cb(false)} Organisme dont la gestion est désintéressée, ayant pour activité principale la présentation au public</div>
  <div class="indent">d'œuvres dramatiques, lyriques, musicales, chorégraphiques, cinématographiques, audiovisuelles et de</div>
  <div class="indent">cirque, ou l'organisation d'expositions d'art contemporain</div>

  <div class="cb-line">${cb(false)} Projet de thèse proposé au mécénat de doctorat par une école doctorale</div>

  <div class="cb-line">${cb(false)} Société dont l'État est l'actionnaire unique, ayant pour activité la représentation de la France aux</div>
  <div class="indent">expositions universelles</div>

  <div class="cb-line">${cb(false)} Société nationale de programme mentionnée à l'article 44 de la loi n° 86-1067 du 30/09/1986 relative à la</div>
  <div class="indent">liberté de communication, affectés au financement de programmes audiovisuels culturels</div>

  <div class="cb-line">${cb(false)} Société nationale de programme mentionnée au III de l'article 44 de la loi n° 86-1067 du 30/09/1986 relative</div>
  <div class="indent">à la liberté de communication, affectés au financement des activités des formations musicales dont elle</div>
  <div class="indent">assure la gestion et le développement</div>

  <div class="cb-line">${cb(false)} Fondation du patrimoine, fondation ou association RUP subventionnant des travaux sur des monuments</div>
  <div class="indent">historiques (art. L.143-2-1 et L.143-15 du code du patrimoine). Le cas échéant, date de l'agrément : &#8230; / &#8230; / &#8230;</div>

  <div class="cb-line">${cb(false)} Fonds de dotation</div>

  <div class="cb-line">${cb(false)} Organisme agréé accordant des aides financières ou des prestations d'accompagnement à des PME (4 de</div>
  <div class="indent">l'article 238 bis du CGI). Date de l'agrément : &#8230; / &#8230; / &#8230;</div>

  <div class="cb-line">${cb(false)} Fédération ou union d'organismes agréés en application du 4 de l'article 238 bis du CGI. Date de l'agrément :</div>
  <div class="indent">&#8230; / &#8230; / &#8230;</div>

  <div class="cb-line">${cb(false)} Organisme ayant pour objet la sauvegarde de biens culturels contre les effets d'un conflit armé (5 de</div>
  <div class="indent">l'article 238 bis du CGI)</div>

  <div class="cb-line">${cb(false)} Organisme établi dans un État membre de l'Union européenne autre que la France<sup>4</sup> poursuivant des</div>
  <div class="indent">objectifs et présentant des caractéristiques similaires aux organismes précités. Le cas échéant, date de</div>
  <div class="indent">l'agrément : &#8230; / &#8230; / &#8230;</div>

  <div class="fn">
    <p>1. Pour les associations inscrites d'Alsace-Moselle, numéro d'inscription au registre des associations du Tribunal d'Instance.</p>
    <p>2. Cochez la case qui vous concerne et précisez l'objet si nécessaire.</p>
    <p>3. Collectivités locales, État, GIP, établissements publics, etc.</p>
  </div>

</div>

<!-- ==================== PAGE 2 ==================== -->
<div class="page">

  <div class="don-box">
    <div class="don-hdr">Entreprise donatrice</div>
    <div class="don-body">
      <div class="row"><span class="lbl">Dénomination de l'entreprise :</span> ${escapeHtml(companyName)}</div>
      <div class="row"><span class="lbl">Forme juridique :</span> ${escapeHtml(legalForm)}</div>
      <div class="row"><span class="lbl">Numéro SIREN :</span> ${escapeHtml(siren)}</div>
      ${if (donorAddress.isNotBlank()) """<div class="row"><span class="lbl">Adresse :</span> ${escapeHtml(donorAddress)}</div>""" else ""}
      <div class="don-row">
        <div class="don-col"><span class="lbl">Code Postal :</span> ${escapeHtml(donorPostal)}</div>
        <div class="don-col"><span class="lbl">Commune :</span> ${escapeHtml(donorCity)}</div>
      </div>
    </div>
  </div>

  <div class="section-title">Dons et versements effectués par l'entreprise</div>

  <p class="para">L'organisme bénéficiaire reconnaît avoir reçu, au titre de la réduction d'impôt prévue à l'article
  238 bis du CGI, des dons en nature pour une valeur en euros égale à<sup>5</sup> :</p>
  <div class="amt-box">${if (isInKind) amountStr else "0,00 €"}</div>
  ${if (isInKind) """
  <p class="para">Valeur en toutes lettres : $amountWords</p>
  <p class="para">Description exhaustive des biens et prestations reçus et acceptés<sup>6</sup> (nature et quantité)<sup>7</sup> et détail
  des salariés mis à disposition :</p>
  <p class="para">${donation.notes?.ifBlank { null }?.let { escapeHtml(it) } ?: "&#160;"}</p>
  """ else ""}

  <hr class="sep"/>

  <p class="para">L'organisme bénéficiaire reconnaît avoir reçu, au titre de la réduction d'impôt prévue à l'article
  238 bis du CGI, des versements pour une valeur totale égale à :</p>
  <div class="amt-box">${if (!isInKind) amountStr else "0,00 €"}</div>
  ${if (!isInKind) """<p class="para">Total en toutes lettres : $amountWords</p>""" else ""}

  <p class="form-row bold">Forme des versements<sup>8</sup> :</p>
  <p class="form-row">
    ${cb(formeVersement == "espece")} Remise d'espèces&#160;&#160;&#160;&#160;
    ${cb(formeVersement == "cheque")} Chèque&#160;&#160;&#160;&#160;
    ${cb(formeVersement == "virement")} Virement, prélèvement ou carte bancaire&#160;&#160;&#160;&#160;
    ${cb(false)} Autre
  </p>

  <hr class="sep"/>

  <p class="para bold">Montant total des dons et versements reçus par l'organisme :</p>
  <div class="amt-box">$amountStr</div>
  <div class="words-box">$amountWords</div>

  <p class="para">Date à laquelle le don ou versement a été effectué<sup>9</sup> : $dateStr</p>

  <div class="bottom-area">
    <div class="fn-col">
      <p>4. Ou en Norvège, Islande ou Liechtenstein.</p>
      <p style="margin-top:3px">5. L'organisme bénéficiaire des dons en nature reporte sur le reçu fiscal le montant indiqué par l'entreprise donatrice.</p>
      <p style="margin-top:3px">6. L'entreprise ne peut pas prétendre au bénéfice de la réduction d'impôt à raison des dons en nature refusés par l'organisme.</p>
      <p style="margin-top:3px">7. La description peut être établie par l'organisme bénéficiaire sur papier libre signé, daté et joint à la présente attestation.</p>
      <p style="margin-top:3px">8. L'organisme bénéficiaire des versements peut cocher une ou plusieurs cases.</p>
      <p style="margin-top:3px">9. Un reçu unique peut couvrir plusieurs dons/versements d'une période donnée, sans chevaucher deux exercices fiscaux différents de l'entreprise donatrice.</p>
      <p style="margin-top:6px">Il est rappelé que la délivrance irrégulière de reçus fiscaux par l'organisme bénéficiaire est susceptible de
      donner lieu, en application de l'article 1740 A du code général des impôts, à une amende fiscale égale à
      25&#160;% des sommes indûment mentionnées sur ces documents.</p>
    </div>
    <div class="sig-col">
      <div class="sig-date">$receiptDateLong</div><br/>
      <div class="sig-box">$sigBoxContent</div>
      <div class="sig-note">Date et signature de l'organisme</div>
    </div>
  </div>

  <div class="footer">Document généré par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
</div>

</body>
</html>
""".trimIndent()
}

// ── Formatage ──
private fun formatDateFr(epochMillis: Long): String {
    // Calendar.getInstance uses the default time zone, so the printed day follows the device's
    // zone. A timestamp near midnight can print as different days on devices set to different
    // zones.
    val cal = Calendar.getInstance(); cal.timeInMillis = epochMillis
    // Calendar.MONTH counts from zero, hence the +1. The pattern gives two-digit day and month and
    // a four-digit year, so day 5 of month index 2 prints as "05/03/<year>".
    return "%02d/%02d/%04d".format(
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.MONTH) + 1,
        cal.get(Calendar.YEAR))
}

/**
 * Produces the long French date used above the signature, such as "5 mars <year>". The day has no
 * leading zero, and the first of a month prints as "1", not as an ordinal.
 */
private fun formatDateLongFr(epochMillis: Long): String {
    // A new Calendar is built on each call, so calls do not share state. The default time zone
    // applies here too, as it does in the numeric formatter.
    val cal = Calendar.getInstance(); cal.timeInMillis = epochMillis
    // The twelve lowercase French month names are ordered so that index 0 is janvier. They are
    // indexed directly by the zero-based Calendar.MONTH value, which is why no +1 is applied
    // below.
    val months = arrayOf("janvier","février","mars","avril","mai","juin",
        "juillet","août","septembre","octobre","novembre","décembre")
    // Day, month name and year are joined by single spaces without padding. For example,
    // Calendar.MONTH 7 with day 15 gives "15 août <year>".
    return "${cal.get(Calendar.DAY_OF_MONTH)} ${months[cal.get(Calendar.MONTH)]} ${cal.get(Calendar.YEAR)}"
}
