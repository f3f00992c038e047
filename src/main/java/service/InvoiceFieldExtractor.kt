/*
 * Pulls an amount, a date and a supplier name out of plain invoice text and returns them as an
 * InvoiceSuggestion, with null for any field it cannot find. Amount and date work the same way:
 * lines containing a keyword are searched first, in keyword priority order, then the search widens
 * to the whole text. The supplier is looked for just above a SIRET/SIREN marker, then among the
 * first lines. The object holds only precompiled regexes and keyword lists, so calls share no
 * mutable state.
 */
package service

import java.util.Calendar

object InvoiceFieldExtractor {

    fun extract(rawText: String): InvoiceSuggestion {
        // Blank input skips every regex pass and yields a suggestion with all three fields null.
        if (rawText.isBlank()) return InvoiceSuggestion()
        return InvoiceSuggestion(
            amount = extractAmount(rawText),
            date = extractDate(rawText),
            supplier = extractSupplier(rawText)
        )
    }

    /**
     * Amounts need exactly two decimals, with optional space- or dot-grouped thousands, so "1
     * 234,56" matches but a bare "1234" never does. A number is read whole ("1234,56" gives
     * 1234.56, not 234.56), and a date such as "05.03.2024" is no amount.
     */
    private val amountRegex = Regex("""(?<![\d.,])(?:\d{1,3}(?:[ .]\d{3})+|\d+)[,.]\d{2}(?![.,]?\d)""")

    /**
     * Keywords are tried in this order, and the first keyword whose lines yield any amount decides
     * the result, so a "Total TTC" line wins over a line holding only "Total".
     */
    private val amountKeywordsPriority = listOf(
        "total ttc",
        "montant total ttc",
        "net à payer",
        "net a payer",
        "à payer",
        "a payer",
        "montant total",
        "total à payer",
        "total a payer",
        "total"
    )

    /**
     * For one keyword, amounts from every matching line and the line after it are pooled and the
     * largest is returned. For example, "Total TTC" followed by a line "1 234,56" gives 1234.56.
     * Only if no keyword yields an amount does the largest amount anywhere in the text count.
     */
    private fun extractAmount(text: String): Double? {
        val lines = text.lines()
        for (keyword in amountKeywordsPriority) {
            val candidates = mutableListOf<Double>()
            lines.forEachIndexed { index, line ->
                if (line.lowercase().contains(keyword)) {
                    // The next line is appended because the figure is often printed under its
                    // label. getOrNull plus orEmpty makes the last line safe to search.
                    val searchText = "$line ${lines.getOrNull(index + 1).orEmpty()}"
                    amountRegex.findAll(searchText).forEach { match ->
                        parseAmount(match.value)?.let { candidates.add(it) }
                    }
                }
            }
            // Taking the maximum means "Total TTC 20,00 1 200,00" gives 1200.0, not 20.0.
            if (candidates.isNotEmpty()) return candidates.max()
        }
        // Fallback: plus grand montant plausible dans tout le document
        return amountRegex.findAll(text)
            .mapNotNull { parseAmount(it.value) }
            .maxOrNull()
    }

    /**
     * The last comma or dot is taken as the decimal separator, and any earlier dots or commas are
     * dropped as thousands grouping. For example, "1.234,56" gives integer "1234" and decimals
     * "56", so 1234.56. Anything other than exactly two decimals returns null.
     */
    private fun parseAmount(raw: String): Double? {
        val cleaned = raw.replace(" ", "")
        val decimalSepIndex = maxOf(cleaned.lastIndexOf(','), cleaned.lastIndexOf('.'))
        if (decimalSepIndex == -1) return cleaned.toDoubleOrNull()
        val integerPart = cleaned.substring(0, decimalSepIndex).replace(".", "").replace(",", "")
        val decimalPart = cleaned.substring(decimalSepIndex + 1)
        if (decimalPart.length != 2) return null
        return "$integerPart.$decimalPart".toDoubleOrNull()
    }

    /**
     * Numeric dates are read day first, then month, then year, separated by "/", "." or "-"; the
     * year may have 2 to 4 digits.
     */
    private val dateRegexNumeric = Regex("""\b(\d{1,2})[/.\-](\d{1,2})[/.\-](\d{2,4})\b""")

    private val frenchMonths = mapOf(
        "janvier" to 1, "février" to 2, "fevrier" to 2, "mars" to 3, "avril" to 4,
        "mai" to 5, "juin" to 6, "juillet" to 7, "août" to 8, "aout" to 8,
        "septembre" to 9, "octobre" to 10, "novembre" to 11, "décembre" to 12, "decembre" to 12
    )

    private val dateRegexTextual = Regex(
        """\b(\d{1,2})\s+(janvier|février|fevrier|mars|avril|mai|juin|juillet|août|aout|septembre|octobre|novembre|décembre|decembre)\s+(\d{4})\b""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Generic "date" comes last so that a more specific label elsewhere in the text is preferred.
     */
    private val dateKeywords = listOf(
        "date de facture", "date d'émission", "date d'emission",
        "émis le", "emis le", "facture du", "date"
    )

    /**
     * There are three passes: lines with a keyword, then the first third of the lines (at least
     * one), then every line. The first date parsed wins. For example, 9 lines give a header of 3
     * lines, and 2 lines give a header of 1.
     */
    private fun extractDate(text: String): Long? {
        val lines = text.lines()
        for (keyword in dateKeywords) {
            for (line in lines) {
                if (line.lowercase().contains(keyword)) {
                    parseDateFromLine(line)?.let { return it }
                }
            }
        }
        // Fallback sur le premier tiers du document (en-tête)
        val topLines = lines.take((lines.size / 3).coerceAtLeast(1))
        for (line in topLines) {
            parseDateFromLine(line)?.let { return it }
        }
        for (line in lines) {
            parseDateFromLine(line)?.let { return it }
        }
        return null
    }

    /**
     * A spelled-out month is tried before the numeric form on the same line. Numeric dates only
     * need month 1..12 and day 1..31, and a two-digit year gets 2000 added, so "05/03/24" becomes
     * 5 March 2024.
     */
    private fun parseDateFromLine(line: String): Long? {
        dateRegexTextual.find(line)?.let { m ->
            val day = m.groupValues[1].toIntOrNull()
            val month = frenchMonths[m.groupValues[2].lowercase()]
            val year = m.groupValues[3].toIntOrNull()
            if (day != null && month != null && year != null) return toEpochMillis(year, month, day)
        }
        dateRegexNumeric.find(line)?.let { m ->
            val day = m.groupValues[1].toIntOrNull()
            val month = m.groupValues[2].toIntOrNull()
            var year = m.groupValues[3].toIntOrNull()
            if (day != null && month != null && year != null && month in 1..12 && day in 1..31) {
                if (year < 100) year += 2000
                return toEpochMillis(year, month, day)
            }
        }
        return null
    }

    /**
     * clear() zeroes every field, including milliseconds, so the result is noon on that day in the
     * device's default time zone.
     */
    private fun toEpochMillis(year: Int, month: Int, day: Int): Long {
        val cal = Calendar.getInstance()
        cal.clear()
        cal.set(year, month - 1, day, 12, 0, 0)
        return cal.timeInMillis
    }

    /**
     * This matches the words SIRET or SIREN, or a standalone run of exactly 14 or 9 digits.
     */
    private val siretOrSirenRegex = Regex("""siret|siren|\b\d{14}\b|\b\d{9}\b""", RegexOption.IGNORE_CASE)
    /**
     * Entries are matched as prefixes of the lowercased line, so "Facture n°12" is rejected.
     */
    private val headerDenylist = setOf("facture", "invoice", "devis", "reçu", "recu", "ticket", "duplicata")
    private val postalCodeLineRegex = Regex("""^\d{5}\b""")
    private val streetLineRegex = Regex(
        """^\d+\s*,?\s*(rue|avenue|av\.|boulevard|bd\.|chemin|impasse|place|allée|allee|route|quai|cours)\b""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Lines are trimmed and blanks dropped before indexing, so "5 lines above" counts non-blank
     * lines only. The nearest plausible line above the first marker that yields one is returned,
     * capped at 80 characters.
     */
    private fun extractSupplier(text: String): String? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        // Heuristique "ancre SIRET/SIREN" : le nom de l'entreprise apparaît juste au-dessus de l'identifiant légal
        lines.forEachIndexed { index, line ->
            if (siretOrSirenRegex.containsMatchIn(line)) {
                // On remonte de 1 à 5 lignes au-dessus pour trouver la première ligne qui
                // ressemble à un nom d'entreprise (et pas à une adresse)
                for (i in index - 1 downTo maxOf(0, index - 5)) {
                    if (!isAddressLine(lines[i]) && isPlausibleSupplierLine(lines[i])) {
                        return lines[i].take(80)
                    }
                }
            }
        }
        // Fallback : première ligne plausible dans les 5 premières lignes
        return lines.take(5).firstOrNull { !isAddressLine(it) && isPlausibleSupplierLine(it) }?.take(80)
    }

    /**
     * A line counts as an address when it starts with a five-digit postal code ("75001 Paris") or
     * a number followed by a street word ("12, rue ...").
     */
    private fun isAddressLine(line: String): Boolean {
        return postalCodeLineRegex.containsMatchIn(line) || streetLineRegex.containsMatchIn(line)
    }

    /**
     * A name must be 3 to 60 characters long, must not consist only of digits, spaces and "/-.,",
     * and must not start with a denylisted document word.
     */
    private fun isPlausibleSupplierLine(line: String): Boolean {
        val trimmed = line.trim()
        if (trimmed.length < 3 || trimmed.length > 60) return false
        // Ligne composée uniquement de chiffres, espaces et séparateurs (date, montant, numéro...)
        if (trimmed.all { it.isDigit() || it.isWhitespace() || it in "/-.," }) return false
        val lower = trimmed.lowercase()
        if (headerDenylist.any { lower.startsWith(it) }) return false
        return true
    }
}
