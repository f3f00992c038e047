/*
 * Maps commitments held outside the balance sheet. Each row has a third party, a description and
 * an estimated amount stored as a double, and is filed under a year.
 */
package db.table

import org.jetbrains.exposed.sql.Table

/**
 * Engagements hors bilan, rattachés à un exercice.
 */
object EngagementsHorsBilanTable : Table("engagements_hors_bilan") {
    val id = integer("id").autoIncrement()
    /**
     * Indexed so that queries filtering on one year avoid a full scan.
     */
    val year = integer("year").index()
    /**
     * Plain text limited to 10 characters, with no constraint on its values.
     */
    val type = varchar("type", 10)
    val tiers = varchar("tiers", 200)
    val description = varchar("description", 300)
    val montantEstime = double("montant_estime")
    val notes = text("notes").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
