/*
 * One commitment entry per year: its type, counterparty, description, estimated amount and
 * optional notes.
 */
package model

data class EngagementHorsBilan(
    val id: Int = 0,
    val year: Int,
    val type: EngagementType,     // RECU ou DONNE
    val tiers: String,
    val description: String,
    val montantEstime: Double,
    val notes: String? = null,
    val createdAt: Long = 0L,
)
