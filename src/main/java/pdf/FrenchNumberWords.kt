/*
 * Spells whole numbers and euro amounts as French words. amountToWords splits an amount into euros
 * and rounded cents and spells each part through longToWords. longToWords handles the sign,
 * thousands and millions, and passes each group below 1000 to hundredsWords. Numbers from one
 * billion up come back as plain digits.
 */
package pdf

private val units = arrayOf("", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize", "dix-sept", "dix-huit", "dix-neuf")
private val tens = arrayOf("", "dix", "vingt", "trente", "quarante", "cinquante", "soixante", "soixante", "quatre-vingt", "quatre-vingt")

private fun hundredsWords(n: Int): String {
    if (n == 0) return ""
    val h = n / 100 // 0..9
    val r = n % 100
    // "cent" takes an s only when nothing follows it: 200 gives "deux cents" and 250 gives "deux
    // cent cinquante", while 100 is plain "cent".
    val hundredPart = when (h) {
        0 -> ""
        1 -> "cent"
        else -> units[h] + " cent" + if (r == 0) "s" else ""
    }
    val remPart = when {
        r == 0 -> ""
        r < 20 -> units[r]
        r in 70..79 -> tens[6] + if (r == 71) " et " + units[11] else "-" + units[r - 60]
        r in 90..99 -> tens[8] + "-" + units[r - 80]
        r % 10 == 0 -> if (r == 80) "quatre-vingts" else tens[r / 10]
        else -> {
            val t = r / 10
            val u = r % 10
            // A unit of one takes "et" except after eighty, so 21 gives "vingt et un" and 81 gives
            // "quatre-vingt-un".
            val sep = if (u == 1 && t != 8) " et " else "-"
            tens[t] + sep + units[u]
        }
    }
    return listOf(hundredPart, remPart).filter { it.isNotEmpty() }.joinToString(" ")
}

fun amountToWords(amount: Double): String {
    var euros = amount.toLong()
    // Cents are rounded, so 2.999 gives 100 cents, and the next step carries that into a third
    // euro with zero cents.
    var cents = Math.round((amount - euros) * 100).toInt()
    if (cents == 100) {
        euros += 1
        cents = 0
    }
    val intPart = longToWords(euros)
    val euroWord = if (euros <= 1) "euro" else "euros"
    return if (cents == 0) "$intPart $euroWord" else {
        val centWord = if (cents <= 1) "centime" else "centimes"
        "$intPart $euroWord et ${longToWords(cents.toLong())} $centWord"
    }
}

private fun longToWords(n: Long): String {
    if (n == 0L) return "zéro"
    if (n < 0L) return "moins " + longToWords(-n)
    if (n < 1000L) return hundredsWords(n.toInt())
    if (n < 1_000_000L) {
        val thousands = (n / 1000).toInt()
        val rem = (n % 1000).toInt()
        // 1000..1999 start with "mille", never "un mille". Before "mille", "cents" and "vingts"
        // lose their "s": "deux cent mille", "quatre-vingt mille".
        val prefix = if (thousands == 1) "mille"
            else hundredsWords(thousands).replace(Regex("(cent|vingt)s$"), "$1") + " mille"
        return if (rem == 0) prefix else "$prefix ${hundredsWords(rem)}"
    }
    if (n < 1_000_000_000L) {
        val millions = (n / 1_000_000).toInt()
        val rem = n % 1_000_000
        // Here "million" takes an s, so 2_000_000 gives "deux millions", and the remainder goes
        // back through longToWords for its thousands.
        val prefix = hundredsWords(millions) + " million" + if (millions > 1) "s" else ""
        return if (rem == 0L) prefix else "$prefix ${longToWords(rem)}"
    }
    return n.toString()
}
