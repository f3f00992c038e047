/*
 * Immutable record of one entry line, tied to its entry through entryId; debit and credit default
 * to 0.0, and the aux and pointage fields default to null.
 */
package model

data class JournalLine(
    val id: Int = 0,
    val entryId: Int = 0,
    val accountNumber: String,
    val accountLabel: String,
    val debit: Double = 0.0,
    val credit: Double = 0.0,
    val label: String,
    val auxNum: String? = null,
    val auxLabel: String? = null,
    val pointageDate: Long? = null
)
