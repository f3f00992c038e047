package service

import java.util.Calendar

import kotlin.math.abs

/**
 * Turns statement lines into dated, signed transactions plus an ending balance. A line becomes a
 * transaction only if it has a date, an amount and no summary keyword.
 */
object BankStatementPdfExtractor {
    private val dateRegex = Regex("\\b(\\d{1,2})[/.\\-](\\d{1,2})[/.\\-](\\d{2,4})\\b")
    /**
     * The lookbehind and lookahead stop matches inside longer numbers, and exactly two decimals
     * are required. "1 234,56" and "1.234,56" match whole, but "12,345" does not match at all.
     */
    private val amountRegex = Regex("(?<![\\d,.])-?(?:\\d{1,3}(?:[ .]\\d{3})+|\\d+)[,.]\\d{2}(?!\\d)")

    private val summaryLineKeywords = listOf(
        "solde", "balance", "total", "report à nouveau", "report a nouveau"
    )

    private val debitHeaderKeywords = listOf(
        "débit", "debit", "retrait", "dépense", "depense", "sortie", "décaissement", "decaissement"
    )
    private val creditHeaderKeywords = listOf(
        "crédit", "credit", "dépôt", "depot", "versement", "recette", "entrée", "entree", "encaissement"
    )
    private val balanceHeaderKeywords = listOf("solde", "balance")

    /** Max gap between a word and the end of the previous one for words of the same header label. */
    private const val HEADER_WORD_GAP = 15f

    /** Max gap between two amount spans belonging to the same column. */
    private const val COLUMN_GAP = 20f

    fun extract(rawText: String): ParsedBankStatement =
        extract(rawText.lines().map { PdfTextLine(it) })

    fun extract(lines: List<PdfTextLine>): ParsedBankStatement {
        val columns = detectColumns(lines)
        val transactions = mutableListOf<ParsedBankTransaction>()

        for (line in lines) {
            val trimmed = line.text.trim()
            if (trimmed.isEmpty()) continue
            // Keyword matching is by substring, so a transaction whose label contains "total" or
            // "balance" is skipped too.
            if (summaryLineKeywords.any { trimmed.lowercase().contains(it) }) continue

            val dateMatch = dateRegex.find(trimmed) ?: continue
            val amountMatches = amountRegex.findAll(trimmed).toList()
            if (amountMatches.isEmpty()) continue

            val dateMillis = parseDate(dateMatch) ?: continue
            // Amount is taken from token positions when a column grid exists; otherwise
            // resolveAmount falls back to the order of amounts in the text.
            val signedAmount = resolveAmount(line, columns) ?: continue

            // Strip only leading dates, not the ones inside the label.
            val withoutDates = amountMatches.fold(stripLeadingDates(trimmed)) { acc, m -> acc.replace(m.value, " ") }
                .replace(Regex("\\s+"), " ")
                .trim()
            val description = withoutDates.ifBlank { "Transaction" }

            transactions.add(
                ParsedBankTransaction(
                    dateMillis,
                    signedAmount,
                    description
                )
            )
        }

        // The last summary line holding an amount wins, and the last amount on it is the balance.
        val endingBalance = extractEndingBalance(lines.map { it.text })
        return ParsedBankStatement(
            transactions,
            endingBalance,
            null
        )
    }

    private fun stripLeadingDates(line: String): String {
        // Dates before the first letter count as leading; a line with no letters has all its dates
        // stripped.
        val firstContentIdx = line.indexOfFirst { it.isLetter() }
        val leadingMatches = dateRegex.findAll(line)
            .filter { firstContentIdx < 0 || it.range.first < firstContentIdx }
            .toList()
        var result = line
        // Replaced from the end so the earlier match ranges still point at the right characters.
        for (m in leadingMatches.asReversed()) result = result.replaceRange(m.range, " ")
        return result
    }

    // ---------------------------------------------------------------------------------------
    // Column detection
    // ---------------------------------------------------------------------------------------

    private enum class ColumnKind { DEBIT, CREDIT, SIGNED, OTHER }

    private data class ColumnRegion(
        val kind: ColumnKind,
        val startX: Float,
        val endX: Float
    )

    private data class HeaderColumn(val text: String, val startX: Float, val endX: Float)

    /**
     * Columns from a header row with a débit/crédit pair first, otherwise columns inferred
     * from the positions of the amounts on transaction rows; null when neither works.
     */
    private fun detectColumns(lines: List<PdfTextLine>): List<ColumnRegion>? =
        columnsFromHeader(lines) ?: columnsFromLastTwoAmountColumns(lines)

    private fun columnsFromHeader(lines: List<PdfTextLine>): List<ColumnRegion>? {
        for (line in lines) {
            if (line.tokens.isEmpty()) continue
            if (dateRegex.containsMatchIn(line.text)) continue // header rows never hold dates
            val grouped = groupHeaderWords(line.tokens)
            val debitIdx = grouped.indexOfFirst { g ->
                debitHeaderKeywords.any { g.text.lowercase().contains(it) }
            }
            val creditIdx = grouped.indexOfFirst { g ->
                creditHeaderKeywords.any { g.text.lowercase().contains(it) }
            }
            // Skipped when one grouped label holds both keywords, since it gives no separate
            // columns.
            if (debitIdx < 0 || creditIdx < 0 || debitIdx == creditIdx) continue
            // Each column extends up to the next header start. The first column starts at the
            // previous header's start, so right-aligned amounts reaching left of their own
            // header still fall in it.
            val firstIdx = minOf(debitIdx, creditIdx)
            return (firstIdx..grouped.lastIndex).map { i ->
                val kind = when (i) {
                    debitIdx -> ColumnKind.DEBIT
                    creditIdx -> ColumnKind.CREDIT
                    else -> ColumnKind.OTHER
                }
                val effectiveStart = if (i == firstIdx) {
                    // With no header before the first operation column, it extends to negative
                    // infinity.
                    grouped.getOrNull(firstIdx - 1)?.startX ?: Float.NEGATIVE_INFINITY
                } else {
                    grouped[i].startX
                }
                ColumnRegion(kind, effectiveStart, if (i == grouped.lastIndex) Float.POSITIVE_INFINITY else grouped[i + 1].startX)
            }
        }
        return null
    }

    private fun groupHeaderWords(tokens: List<PdfTextToken>): List<HeaderColumn> {
        val sorted = tokens.sortedBy { it.x }
        val out = mutableListOf<HeaderColumn>()
        for (t in sorted) {
            val last = out.lastOrNull()
            // Words up to 15 units apart join into one label, so a label of several words stays
            // one column.
            if (last != null && t.x - last.endX <= HEADER_WORD_GAP) {
                out[out.lastIndex] = last.copy(
                    text = last.text + " " + t.text,
                    endX = maxOf(last.endX, t.endX)
                )
            } else {
                // maxOf keeps the span non-negative when endX is below x.
                out.add(HeaderColumn(t.text, t.x, maxOf(t.endX, t.x)))
            }
        }
        return out
    }

    private fun columnsFromLastTwoAmountColumns(lines: List<PdfTextLine>): List<ColumnRegion>? {
        val spans = amountSpans(lines)
        val clusters = clusterSpans(spans) // sorted left-to-right, one cluster per column
        // Columns whose middle is not left of the "solde" header are the balance, not
        // operation amounts.
        val soldeX = lines
            .asSequence()
            .filter { !dateRegex.containsMatchIn(it.text) }
            .flatMap { it.tokens.asSequence() }
            .firstOrNull { t -> balanceHeaderKeywords.any { t.text.lowercase().contains(it) } }
            ?.x
        // soldeX is the x of the first token on a dateless line that contains "solde" or
        // "balance".
        val usable = if (soldeX != null) {
            clusters.filter { (start, end) -> (start + end) / 2f < soldeX }
        } else {
            clusters
        }
        if (usable.isEmpty()) return null
        // A single usable column is SIGNED (the printed sign carries the direction).
        // Otherwise the second-to-last usable column is DEBIT and the last one CREDIT.
        val debitCol = if (usable.size == 1) null else usable[usable.size - 2]
        val creditCol = if (usable.size == 1) null else usable[usable.size - 1]

        // Column boundaries = midpoints between consecutive clusters, computed over all
        // clusters (balance included) so amounts past the solde map to OTHER.
        return clusters.mapIndexed { i, span ->
            val kind = when (span) {
                // singleOrNull is null when there are several usable columns, so no cluster
                // matches this branch then.
                usable.singleOrNull() -> ColumnKind.SIGNED
                debitCol -> ColumnKind.DEBIT
                creditCol -> ColumnKind.CREDIT
                else -> ColumnKind.OTHER
            }
            // Clusters (100,140) and (200,240) give a boundary at (140+200)/2 = 170.
            val startX = if (i == 0) Float.NEGATIVE_INFINITY else (clusters[i - 1].second + span.first) / 2f
            val endX = if (i == clusters.lastIndex) Float.POSITIVE_INFINITY else (span.second + clusters[i + 1].first) / 2f
            ColumnRegion(kind, startX, endX)
        }
    }

    /** Amount tokens across the document's transaction rows (date-bearing lines, not summaries). */
    private fun amountSpans(lines: List<PdfTextLine>): List<Pair<Float, Float>> = lines
        .asSequence()
        .filter { dateRegex.containsMatchIn(it.text) }
        .filter { line -> summaryLineKeywords.none { line.text.lowercase().contains(it) } }
        .flatMap { it.tokens.asSequence() }
        .filter(::isAmountToken)
        .map { it.x to maxOf(it.endX, it.x) }
        .toList()

    /** Groups spans whose gap is <= [COLUMN_GAP] into (left, right) clusters, sorted by x. */
    private fun clusterSpans(spans: List<Pair<Float, Float>>): List<Pair<Float, Float>> {
        val clusters = mutableListOf<Pair<Float, Float>>()
        for ((start, end) in spans.sortedBy { it.first }) {
            val last = clusters.lastOrNull()
            // The gap is measured from the furthest right edge so far, because spans are sorted by
            // start only.
            if (last != null && start - last.second <= COLUMN_GAP) {
                clusters[clusters.lastIndex] = last.first to maxOf(last.second, end)
            } else {
                clusters.add(start to end)
            }
        }
        return clusters
    }

    private fun isAmountToken(t: PdfTextToken): Boolean =
        !dateRegex.containsMatchIn(t.text) && amountRegex.containsMatchIn(t.text)

    /** Column overlapping the token the most; falls back to the column holding its midpoint. */
    private fun columnOf(t: PdfTextToken, columns: List<ColumnRegion>): ColumnKind? {
        // The largest overlap wins, and the first column wins a tie. With no overlap the midpoint
        // decides, using half-open [startX, endX).
        columns.maxByOrNull { col ->
            val overlap = minOf(maxOf(t.endX, t.x), col.endX) - maxOf(t.x, col.startX)
            if (overlap > 0f) overlap else 0f
        }?.takeIf { col ->
            minOf(maxOf(t.endX, t.x), col.endX) - maxOf(t.x, col.startX) > 0f
        }?.let { return it.kind }
        val mid = (t.x + maxOf(t.endX, t.x)) / 2f
        return columns.firstOrNull { mid >= it.startX && mid < it.endX }?.kind
    }

    // ---------------------------------------------------------------------------------------
    // Amount resolution
    // ---------------------------------------------------------------------------------------

    private fun resolveAmount(line: PdfTextLine, columns: List<ColumnRegion>?): Double? {
        if (columns != null && line.tokens.isNotEmpty()) {
            val amounts = line.tokens.mapNotNull { token ->
                if (!isAmountToken(token)) return@mapNotNull null
                val text = amountRegex.find(token.text)?.value ?: return@mapNotNull null
                val value = parseAmount(text) ?: return@mapNotNull null
                val kind = columnOf(token, columns) ?: return@mapNotNull null
                // OTHER columns, such as the running balance, never supply the operation amount.
                if (kind == ColumnKind.OTHER) null else kind to value
            }
            // A zero is never the operation's amount.
            val candidates = amounts.filter { it.second != 0.0 }
            return when {
                candidates.isEmpty() -> null
                candidates.size == 1 -> {
                    val (kind, value) = candidates[0]
                    // A printed minus sign overrides the column; an unsigned DEBIT value becomes
                    // negative.
                    if (value < 0 || kind == ColumnKind.SIGNED) {
                        value
                    } else if (kind == ColumnKind.DEBIT) {
                        -abs(value)
                    } else {
                        abs(value)
                    }
                }
                else -> {
                    // Amounts in several operation columns: ambiguous line, no amount.
                    null
                }
            }
        }
        // No column info: fall back to the amounts found in the text.
        return resolveAmountLegacy(amountRegex.findAll(line.text).toList())
    }

    /** Sign and position logic used when no column grid is available. */
    private fun resolveAmountLegacy(matches: List<MatchResult>): Double? {
        val values = matches.mapNotNull { parseAmount(it.value) }
        return when {
            values.isEmpty() -> null
            // A single amount is returned as-is, even when it is zero.
            values.size == 1 -> values[0]
            else -> {
                val nonZero = values.filter { it != 0.0 }
                when {
                    nonZero.size == 1 -> {
                        val value = nonZero[0]
                        when {
                            value < 0 -> value
                            // The lone non-zero positive amount is a debit if it comes first and a
                            // credit otherwise. "12,50 0,00" gives -12.50, and "0,00 12,50" gives
                            // 12.50.
                            values.indexOf(value) == 0 -> -abs(value)
                            else -> abs(value)
                        }
                    }
                    else -> null
                }
            }
        }
    }

    /** Parses an amount; the last ',' or '.' is the decimal separator and must be followed by exactly 2 digits. */
    private fun parseAmount(raw: String): Double? {
        val negative = raw.startsWith("-")
        val cleaned = raw.removePrefix("-").replace(" ", "")

        // The later of ',' and '.' is the decimal separator. "1.234,56" and "1,234.56" both give
        // 1234.56.
        val decimalSepIndex = maxOf(cleaned.lastIndexOf(','), cleaned.lastIndexOf('.'))
        if (decimalSepIndex == -1) {
            return cleaned.toDoubleOrNull()?.let { if (negative) -it else it }
        }

        val integerPart = cleaned.substring(0, decimalSepIndex)
            .replace(".", "")
            .replace(",", "")
        val decimalPart = cleaned.substring(decimalSepIndex + 1)
        // "12.5" and "12.345" are rejected rather than guessed.
        if (decimalPart.length != 2) return null

        val normalized = "$integerPart.$decimalPart"
        val value = normalized.toDoubleOrNull() ?: return null
        return if (negative) -value else value
    }

    private fun parseDate(match: MatchResult): Long? {
        val d = match.groupValues[1].toIntOrNull() ?: return null
        val m = match.groupValues[2].toIntOrNull() ?: return null
        var y = match.groupValues[3].toIntOrNull() ?: return null
        if (m !in 1..12 || d !in 1..31) return null
        // Two-digit years map to the 2000s, so "05" becomes 2005. Three- and four-digit years are
        // kept as given.
        if (y < 100) y += 2000

        val cal = Calendar.getInstance()
        // clear() resets milliseconds and every other field, so the result depends only on the
        // parsed date.
        cal.clear()
        // Noon in the default time zone stays on the same calendar day when shifted by a few
        // hours. Calendar is lenient by default, so 31/02 rolls into March instead of failing.
        cal.set(y, m - 1, d, 12, 0, 0) // Noon
        return cal.timeInMillis
    }

    private fun extractEndingBalance(lines: List<String>): Double? {
        val candidateLine = lines.lastOrNull { line ->
            val lower = line.lowercase()
            summaryLineKeywords.any { lower.contains(it) } && amountRegex.containsMatchIn(line)
        } ?: return null

        val amount = amountRegex.findAll(candidateLine).lastOrNull() ?: return null
        return parseAmount(amount.value)
    }
}
