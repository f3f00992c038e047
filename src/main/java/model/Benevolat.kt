/*
 * Holds one dated entry of hours, hourly rate and optional notes.
 */
package model

data class Benevolat(
    val id: Int = 0,
    val date: Long,
    val description: String,
    val heures: Double,
    val tauxHoraire: Double,
    val notes: String? = null,
    val createdAt: Long = 0
) {
    /**
     * Computed on each read and never stored, so it stays out of equals and copy: 3 heures at 12.5
     * gives 37.5.
     */
    val valorisation: Double get() = heures * tauxHoraire
}
