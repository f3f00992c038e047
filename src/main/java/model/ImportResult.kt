/*
 * Holds an import outcome: a count, plus failed rows that default to empty.
 */
package model

data class ImportResult(
    val count: Int,
    val failedRows: List<String> = emptyList()
)
