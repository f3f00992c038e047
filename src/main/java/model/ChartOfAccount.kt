/*
 * Account entry whose number, label and classe must be given; id and createdAt default to zero.
 */
package model

data class ChartOfAccount(
    val id: Int = 0,
    val number: String,
    val label: String,
    val classe: Int,
    val createdAt: Long = 0L
)
