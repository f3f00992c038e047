/*
 * Pairs a sheet name with its row count.
 */
package model

data class SheetInfo(
    val name: String,
    val rowCount: Int
)
