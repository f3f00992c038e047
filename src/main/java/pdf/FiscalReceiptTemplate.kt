/*
 * Builds the two-page HTML of the French tax receipt for one donation and returns it as a single
 * string sized for A4 rendering, with one page for the beneficiary and one for the donor.
 * buildFiscalReceiptHtml first works out every value to display: the receipt reference, donor
 * fields, the amount in figures and in words, the two dates, the organisation identifier, the
 * payment and nature wording, and the state of each checkbox. It then interpolates all of them
 * into one raw-string template. The private helpers formatDateFr, formatDateLongFr and checkbox
 * supply date strings and box markup. No state is kept between calls, and the current clock sets
 * both the reference year and the issue date.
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
 * Cerfa n°11580*04 — Reçu au titre des dons à certains organismes d'intérêt général.
 * Article 200, 238 bis et 978 CGI.
 */
fun buildFiscalReceiptHtml(
    receiptNumber: Int,
    donation: Donation,
    donor: Donor?,
    settings: AppSettings,
    signatureBase64: String? = null,
    stampBase64: String? = null
): String {
    // Signature + cachet dans la même boîte en bas
    val sigBoxContent = buildString {
        // Each image is appended only when its base64 argument is non-null, so with neither
        // argument the signature box stays empty. Each image is capped at 45% of the box width so
        // that a signature and a stamp fit side by side on one line.
        if (signatureBase64 != null) append("<img src=\"data:image/png;base64,$signatureBase64\" style=\"max-width:45%;max-height:100%;vertical-align:middle;\" />")
        if (stampBase64 != null) append("<img src=\"data:image/png;base64,$stampBase64\" style=\"max-width:45%;max-height:100%;vertical-align:middle;\" />")
    }

    // Numéro au format YYYY-NNN
    val year = Calendar.getInstance().get(Calendar.YEAR)
    // The year comes from the current clock, not from the donation date, so a donation made late
    // in one year and receipted early the next carries the later year. receiptNumber 7 gives
    // "YYYY-007". The padding is a minimum width, not a limit: 1234 gives "YYYY-1234".
    val receiptRef = "$year-${"%03d".format(receiptNumber)}"

    // Données donateur (priorité aux champs Donor si disponible)
    val donorLastName = donor?.lastName?.uppercase() ?: donation.donorName.uppercase()
    // Without a donor record, the first name, address and postal code are empty, so page 2 prints
    // their labels with blank values. Only the last name falls back, to the donation's own
    // donorName, uppercased.
    val donorFirstName = donor?.firstName ?: ""
    val donorAddress = donor?.address ?: ""
    val donorPostal = donor?.postalCode ?: ""
    // The city is uppercased like the last name. The first name keeps its case, so the donor row
    // reads "DUPONT" next to "Jean".
    val donorCity = donor?.city?.uppercase() ?: ""
    val donorDisplayName = when {
        donation.isAnonymous -> "Don anonyme"
        donorFirstName.isBlank() && donorLastName.isBlank() -> donation.donorName
        else -> listOfNotNull(
            donorLastName.takeIf { it.isNotBlank() },
            donorFirstName.takeIf { it.isNotBlank() }
        ).joinToString(" ")
    }

    // amountToWords supplies the text of the "en toutes lettres" box. Its result is placed in the
    // template as it is returned.
    val amountWords = amountToWords(donation.amount)
    // The amount is formatted to two decimals with the default locale, and any dot is then
    // replaced by a comma, so the output uses a comma either way. For example, 1234.5 becomes
    // "1234,50 €". No thousands separator is added.
    val amountStr = "%.2f".format(donation.amount).replace(".", ",") + " €"
    // The donation date prints as DD/MM/YYYY. The signature date below is the moment of
    // generation, written with the French month name.
    val dateStr = formatDateFr(donation.date)
    val receiptDateLong = formatDateLongFr(System.currentTimeMillis())

    // A non-blank RNA takes precedence. Otherwise the SIRET setting is used, so mosqueSiret ends
    // up holding whichever identifier applies.
    val mosqueRna = settings.mosqueRna
    // RNA si défini, sinon SIREN ; si aucun → ligne vide
    val mosqueSiret = if (mosqueRna.isNotBlank()) mosqueRna else settings.mosqueSiret
    val sirenOrRna = if (mosqueSiret.isNotBlank()) mosqueSiret else ""
    // This is an exact, case-sensitive match. Any other value, including a blank one, selects the
    // general-interest category instead of the Alsace-Moselle one.
    val isAlsaceMoselle = settings.mosqueRegion == "ALSACE_MOSELLE"

    // This when is an expression with no else branch, so it must cover every PaymentMethod
    // constant. Adding a constant to that enum makes this line fail to compile until it gets a
    // label here.
    val modeVersement = when (donation.paymentMethod) {
        PaymentMethod.CASH     -> "Remise d'espèces"
        PaymentMethod.CHECK    -> "Remise de chèque(s)"
        PaymentMethod.CARD     -> "Virement, prélèvement, carte bancaire"
        PaymentMethod.TRANSFER -> "Virement bancaire"
    }
    // Only IN_KIND prints "En nature", and every other category counts as a cash gift. The
    // payment-method line further down is printed whatever the nature.
    val natureLabel = if (donation.category == DonationCategory.IN_KIND) "En nature" else "Numéraire"

    // Cases à cocher en fonction de la région cultuelle
    val assocBox         = checkbox(false)
    val fondationUnivBox = checkbox(false)
    val fondationEntrepriseBox = checkbox(false)
    // Exactly one of this box and cultuelleBox is ticked, and isAlsaceMoselle decides which. Every
    // other box on page 1 is always left empty.
    val oeuvreBox        = checkbox(!isAlsaceMoselle)   // standard hors Alsace-Moselle
    val museeBox         = checkbox(false)
    val enseignementBox  = checkbox(false)
    val entrepriseCreationBox = checkbox(false)
    val cultuelleBox     = checkbox(isAlsaceMoselle)    // cultuelle en Alsace-Moselle
    // The attribute string starts with a space so it can be pasted directly after "<span". When it
    // is empty, the tag stays a plain "<span>". Only the Alsace-Moselle label is bolded.
    val cultuelleStyle   = if (isAlsaceMoselle) " style=\"font-weight:bold\"" else ""
    val festivalBox      = checkbox(false)
    val aideBox          = checkbox(false)
    val patrimoineBox    = checkbox(false)
    val rechercheBox     = checkbox(false)
    val insertionBox     = checkbox(false)
    val intermediaireBox = checkbox(false)
    val ateliersBox      = checkbox(false)
    val adapteesBox      = checkbox(false)
    val anrBox           = checkbox(false)
    val societeRechercheBox = checkbox(false)
    val autresBox        = checkbox(false)

    // Settings and donor strings go through escapeHtml at the point of insertion. Prebuilt markup
    // (checkboxes, images, the amount strings, the reference) is inserted unchanged. The address
    // row is emitted only when the donor address is non-blank, so a donation without a donor
    // record skips it. The template lines start at column zero, so trimIndent only drops the first
    // and last blank lines and keeps the inner layout. Each .page forces a page break after it
    // except the last one, which gives exactly two printed pages.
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

  /* --- PAGE 1 HEADER --- */
  .hdr { width: 100%; border-collapse: collapse; margin-bottom: 8px; }
  .hdr td { padding: 0; vertical-align: top; }
  .hdr-cerfa { width: 22%; font-size: 7.5pt; }
  .hdr-title { text-align: center; }
  .hdr-title .t1 { font-size: 14pt; font-weight: normal; }
  .hdr-title .t2 { font-size: 11pt; font-weight: bold; margin-top: 2px; }
  .hdr-title .t3 { font-size: 8pt; font-style: italic; margin-top: 2px; }
  .hdr-num { width: 22%; text-align: right; }
  .hdr-num .label { font-size: 7.5pt; }
  .hdr-num .box { display: inline-block; border: 1.5px solid #000; padding: 3px 10px; font-weight: bold; font-size: 10pt; margin-top: 3px; }

  /* --- BÉNÉFICIAIRE BOX --- */
  .benef { border: 1.2px solid #000; margin: 8px 0 6px 0; }
  .benef-hdr { text-align: center; font-weight: bold; font-size: 11pt; padding: 5px 8px; border-bottom: 1.2px solid #000; letter-spacing: 0.5px; }
  .benef-body { padding: 6px 12px; }
  .lbl { font-weight: bold; }
  .row { margin: 3px 0; }

  /* --- CHECKBOX LIST --- */
  .section-title { font-weight: bold; font-size: 9.5pt; margin: 10px 0 5px 0; }
  .cb-line { font-size: 8.5pt; margin: 2px 0; line-height: 1.35; }
  .indent { padding-left: 18px; font-size: 8.5pt; line-height: 1.35; }
  hr.sep { border: none; border-top: 1px solid #000; margin: 8px 0; }

  /* --- FOOTNOTES --- */
  .fn { font-size: 7.5pt; margin-top: 10px; }
  .fn p { margin: 1px 0; }

  /* --- PAGE 2 --- */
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

  /* --- SIGNATURE ZONE --- */
  .bottom-area { display: table; width: 100%; margin-top: 12px; }
  .fn-col { display: table-cell; width: 52%; vertical-align: top; font-size: 7.5pt; line-height: 1.4; padding-right: 10px; }
  .sig-col { display: table-cell; width: 48%; vertical-align: top; text-align: right; }
  .sig-date { display: inline-block; border: 1.2px solid #000; padding: 4px 16px; font-weight: bold; font-size: 9.5pt; margin-bottom: 0; }
  .sig-box { border: 1.2px solid #000; width: 65mm; height: 30mm; display: inline-block; text-align: center; font-size: 7.5pt; padding: 5px; line-height: 1.5; }
  .sig-note { font-size: 7pt; color: #555; text-align: right; margin-top: 2px; }

  .fine { font-size: 7pt; color: #b00; margin-top: 8px; line-height: 1.4; }
  .footer { font-size: 7pt; color: #888; text-align: center; margin-top: 14px; border-top: 1px solid #ddd; padding-top: 4px; }
</style>
</head>
<body>

<!-- ==================== PAGE 1 ==================== -->
<div class="page">

  <!-- En-tête 3 colonnes -->
  <table class="hdr">
    <tr>
      <td class="hdr-cerfa">Cerfa n° 11580*04</td>
      <td class="hdr-title">
        <div class="t1">Reçu au titre des dons</div>
        <div class="t2">à certains organismes d'intérêt général</div>
        <div class="t3">Article 200, 238 bis et 978 du code général des impôts (CGI)</div>
      </td>
      <td class="hdr-num">
        <div class="label">Numéro d'ordre du reçu</div>
        <div class="box">$receiptRef</div>
      </td>
    </tr>
  </table>

  <!-- Section Bénéficiaire -->
  <div class="benef">
    <div class="benef-hdr">Bénéficiaire des versements</div>
    <div class="benef-body">
      <div class="row"><span class="lbl">Nom ou dénomination :</span></div>
      <div class="row">${escapeHtml(settings.mosqueName)}</div>
      <div class="row"><span class="lbl">Numéro SIREN ou RNA1 :</span>&#160;&#160;${escapeHtml(sirenOrRna)}</div>
      <div class="row"><span class="lbl">Adresse :</span></div>
      <div class="row">${escapeHtml(settings.mosqueAddress)}</div>
      <div class="row">Code Postal ${escapeHtml(settings.mosquePostalCode)} Commune ${escapeHtml(settings.mosqueCity)}</div>
      <div class="row"><span class="lbl">Pays :</span> FRANCE</div>
      <div class="row"><span class="lbl">Objet :</span></div>
      <div class="row">${escapeHtml(settings.mosqueObject)}</div>
    </div>
  </div>

  <hr class="sep"/>

  <div class="section-title">Cochez la case concernée (1) :</div>

  <div class="cb-line">$assocBox Association ou fondation reconnue d'utilité publique par décret en date du &#8230; &#8230; &#8230; publié au Journal officiel</div>
  <div class="indent">du &#8230; &#8230; &#8230; ou association située dans le département de la Moselle, du Bas-Rhin ou du</div>
  <div class="indent">Haut-Rhin dont la mission a été reconnue d'utilité publique par arrêté en date du &#8230; &#8230; &#8230;</div>

  <div class="cb-line">$fondationUnivBox Fondation universitaire ou fondation partenariale mentionnées respectivement aux articles L.&#160;719-12 et L.</div>
  <div class="indent">719-13 du code de l'éducation</div>

  <div class="cb-line">$fondationEntrepriseBox Fondation d'entreprise</div>

  <div class="cb-line">$oeuvreBox &#338;uvre ou organisme d'intérêt général</div>

  <div class="cb-line">$museeBox Musée de France</div>

  <div class="cb-line">$enseignementBox Etablissement d'enseignement supérieur ou d'enseignement artistique public ou privé, d'intérêt général, à but</div>
  <div class="indent">non lucratif</div>

  <div class="cb-line">$entrepriseCreationBox Organisme ayant pour objectif exclusif de participer financièrement à la création d'entreprises</div>

  <div class="cb-line">$cultuelleBox <span$cultuelleStyle>Association cultuelle ou de bienfaisance et établissement public reconnus d'Alsace&#8211;Moselle</span></div>

  <div class="cb-line">$festivalBox Organisme ayant pour activité principale l'organisation de festivals</div>

  <div class="cb-line">$aideBox Association fournissant gratuitement une aide alimentaire ou des soins médicaux à des personnes en difficultés</div>
  <div class="indent">ou favorisant leur logement</div>

  <div class="cb-line">$patrimoineBox Fondation du patrimoine ou fondation ou association qui affecte irrévocablement les dons à la Fondation du</div>
  <div class="indent">patrimoine, en vue de subventionner les travaux prévus par les conventions conclues entre la Fondation du</div>
  <div class="indent">patrimoine et les propriétaires des immeubles (article L.&#160;143-2-1 du code du patrimoine)</div>

  <div class="cb-line">$rechercheBox Etablissement de recherche public ou privé, d'intérêt général, à but non lucratif</div>

  <div class="cb-line">$insertionBox Entreprise d'insertion ou entreprise de travail temporaire d'insertion (articles L.&#160;5132-5 et L.&#160;5132-6 du code</div>
  <div class="indent">du travail)</div>

  <div class="cb-line">$intermediaireBox Association intermédiaire (article L.5132-7 du code du travail)</div>

  <div class="cb-line">$ateliersBox Ateliers et chantiers d'insertion (article L.5132-15 du code du travail)</div>

  <div class="cb-line">$adapteesBox Entreprises adaptées (article L.5213-13 du code du travail)</div>

  <div class="cb-line">$anrBox Agence nationale de la recherche (ANR)</div>

  <div class="cb-line">$societeRechercheBox Société ou organisme agréé de recherche scientifique ou technique (2)</div>

  <div class="cb-line">$autresBox Autres organismes : <span style="border-bottom:1px solid #000;display:inline-block;width:60%;">&#160;</span></div>

  <div class="fn">
    <p>(1) ou n'indiquez que les renseignements concernant l'organisme</p>
    <p>(2) dons effectués par les entreprises</p>
  </div>

</div>

<!-- ==================== PAGE 2 ==================== -->
<div class="page">

  <!-- Donateur -->
  <div class="don-box">
    <div class="don-hdr">Donateur</div>
    <div class="don-body">
      <div class="don-row">
        <div class="don-col"><span class="lbl">Nom :</span> ${escapeHtml(donorLastName)}</div>
        <div class="don-col"><span class="lbl">Prénom :</span> ${escapeHtml(donorFirstName)}</div>
      </div>
      ${if (donorAddress.isNotBlank()) """<div class="don-row"><div class="don-col" style="width:100%"><span class="lbl">Adresse :</span> ${escapeHtml(donorAddress)}</div></div>""" else ""}
      <div class="don-row">
        <div class="don-col"><span class="lbl">Code Postal :</span> ${escapeHtml(donorPostal)}</div>
        <div class="don-col"><span class="lbl">Commune :</span> ${escapeHtml(donorCity)}</div>
      </div>
    </div>
  </div>

  <p class="para">Le bénéficiaire reconnaît avoir reçu au titre des dons et versements ouvrant droit à réduction
  d'impôt, la somme de :</p>

  <div class="amt-box">$amountStr</div>

  <p class="para">Somme en toutes lettres :</p>

  <div class="words-box">$amountWords</div>

  <p class="para">Date du versement ou du don : $dateStr</p>

  <p class="para">Le bénéficiaire certifie sur l'honneur que les dons et versements qu'il reçoit ouvrent droit à la réduction
  d'impôt prévue à l'article (3) : Article 200 du CGI</p>

  <hr class="sep"/>

  <p class="form-row"><span class="bold">Forme du don :</span> Déclaration de don manuel</p>

  <hr class="sep"/>

  <p class="form-row"><span class="bold">Nature du don :</span> $natureLabel</p>

  <hr class="sep"/>

  <p class="form-row bold">En cas de don en numéraire, mode de versement du don :</p>
  <p class="form-row">$modeVersement</p>

  <!-- Zone bas de page : footnotes (3)(4) à gauche, signature à droite -->
  <div class="bottom-area">
    <div class="fn-col">
      <p style="margin-bottom:4px">(3) L'organisme bénéficiaire peut cocher une ou plusieurs cases.</p>
      <p>L'organisme bénéficiaire peut, en application de l'article L.&#160;80&#160;C du livre des procédures fiscales, demander à l'administration s'il
      relève de l'une des catégories d'organismes mentionnées aux articles 200 et 238 bis du code général des impôts.</p>
      <p style="margin-top:3px">Il est rappelé que la délivrance irrégulière de reçus fiscaux par l'organisme bénéficiaire et susceptible de donner lieu, en application
      des dispositions de l'article 1740 A du code général des impôts, à une amende fiscale égale à 25&#160;% des sommes indûment mentionnées
      sur ces documents.</p>
      <p style="margin-top:6px">(4) Notamment : abandon de revenus ou de produits ; frais engagés par les bénévoles, dont ils renoncent expressément au
      remboursement.</p>
    </div>
    <div class="sig-col">
      <div class="sig-date">$receiptDateLong</div><br/>
      <div class="sig-box">$sigBoxContent</div>
      <div class="sig-note">Signature et cachet de l'organisme</div>
    </div>
  </div>

  <div class="footer">Document généré par Amanah Compta — ${escapeHtml(settings.mosqueName)}</div>
</div>

</body>
</html>
    """.trimIndent()
}

/**
 * Calendar.getInstance uses the default time zone and locale, so a timestamp near midnight can
 * fall on a different day than it would in another zone.
 */
private fun formatDateFr(epochMillis: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = epochMillis }
    // MONTH is zero-based, hence the +1. A timestamp on 5 March prints as "05/03/YYYY", with day
    // and month padded to two digits and the year to four.
    return "%02d/%02d/%04d".format(
        cal.get(Calendar.DAY_OF_MONTH),
        cal.get(Calendar.MONTH) + 1,
        cal.get(Calendar.YEAR)
    )
}

private fun formatDateLongFr(epochMillis: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = epochMillis }
    // The array follows the zero-based order of Calendar.MONTH, so index 0 is January and index 11
    // is December. The twelve entries must stay in this order.
    val months = arrayOf(
        "janvier", "février", "mars", "avril", "mai", "juin",
        "juillet", "août", "septembre", "octobre", "novembre", "décembre"
    )
    // The day is not padded and the month is written out in lowercase, so 5 March prints as "5
    // mars YYYY". This is the string shown in the date box above the signature.
    return "${cal.get(Calendar.DAY_OF_MONTH)} ${months[cal.get(Calendar.MONTH)]} ${cal.get(Calendar.YEAR)}"
}

/** Génère une checkbox PDF-proof : table carrée 10×10px avec texte centré. */
private fun checkbox(checked: Boolean): String {
    // A checked box prints a bold X. An unchecked box gets a non-breaking space entity, so the
    // cell still has content and keeps its height in the renderer.
    val mark = if (checked) "X" else "&#160;"
    // The one-cell table is fixed at 10px on each side and sits inline with the label text. A 6pt
    // font with a 7px line height keeps the X inside the border, and overflow:hidden clips
    // anything taller, so ticked and empty boxes line up the same way.
    return "<table style=\"display:inline-table;width:10px;height:10px;border-collapse:collapse;vertical-align:middle;margin-right:4px;\">" +
           "<tr><td style=\"width:10px;height:10px;max-height:10px;border:1.2px solid #000;" +
           "text-align:center;vertical-align:middle;font-size:6pt;line-height:7px;" +
           "font-weight:bold;padding:0;overflow:hidden;\">$mark</td></tr></table>"
}
