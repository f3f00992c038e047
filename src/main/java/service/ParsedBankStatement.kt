/*
 * Bank transactions parsed from a statement, with optional ending balance and date.
 */
package service

data class ParsedBankStatement(
    val transactions: List<ParsedBankTransaction>,
    val endingBalance: Double? = null,
    val statementDate: Long? = null
)
