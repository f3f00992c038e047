// Stand-in for com.github.squirrelgrip:qif4k (not served by the Maven registry here): a small QIF
// reader with only the members the bank statement import calls. Project code, not the library.
package com.github.squirrelgrip.qif4k

import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** One bank, cash or card record of a QIF file (sections !Type:Bank, Cash, CCard, Oth A, Oth L). */
class QifCashTransaction {
    var date: LocalDate? = null
    var total: BigDecimal? = null
    var payee: String? = null
    var memo: String? = null
}

/** Reads [file] on [load] and hands each record to the registered listeners. */
class QifReader(private val file: File, datePattern: String) {
    private val formats = listOf(datePattern, datePattern.replace("yyyy", "yy"), "d/M/yyyy", "d/M/yy")
        .distinct().map { DateTimeFormatter.ofPattern(it) }
    internal val listeners = mutableListOf<(QifCashTransaction) -> Unit>()

    fun load() {
        var inCash = false
        var current = QifCashTransaction()
        var hasField = false
        file.readLines(Charsets.UTF_8).map { it.trimEnd() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                line.startsWith("!") -> {
                    val header = line.lowercase()
                    inCash = header.startsWith("!type:") &&
                        header.removePrefix("!type:").trim() in setOf("bank", "cash", "ccard", "oth a", "oth l")
                }
                line == "^" -> {
                    if (inCash && hasField) listeners.forEach { it(current) }
                    current = QifCashTransaction(); hasField = false
                }
                inCash -> {
                    val value = line.substring(1).trim()
                    when (line[0]) {
                        'D' -> current.date = parseDate(value)
                        'T', 'U' -> current.total = parseAmount(value)
                        'P' -> current.payee = value
                        'M' -> current.memo = value
                    }
                    hasField = true
                }
            }
        }
        if (inCash && hasField) listeners.forEach { it(current) }
    }

    private fun parseDate(s: String): LocalDate? {
        val v = s.replace('\'', '/').replace('-', '/').replace(" ", "")
        return formats.firstNotNullOfOrNull { f -> runCatching { LocalDate.parse(v, f) }.getOrNull() }
    }

    /** "-12,50", "1.234,56", "1,234.56" and "1234.5" all read with their decimals: the last of
     *  "," or "." followed by 1–2 digits is the decimal mark, any other is a thousands mark. */
    private fun parseAmount(s: String): BigDecimal? {
        val v = s.replace(" ", "").replace("\u00A0", "")
        val m = Regex("[.,](\\d{1,2})$").find(v)
        val intPart = (if (m != null) v.substring(0, m.range.first) else v).replace(",", "").replace(".", "")
        return (if (m != null) "$intPart.${m.groupValues[1]}" else intPart).toBigDecimalOrNull()
    }
}

/** Collects every record the [reader] reads into [transactions]. */
class QifReaderListDecorator(reader: QifReader) {
    val transactions = mutableListOf<QifCashTransaction>()

    init {
        reader.listeners += { transactions += it }
    }
}
