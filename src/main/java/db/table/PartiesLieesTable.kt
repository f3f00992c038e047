package db.table

import org.jetbrains.exposed.sql.Table

/**
 * Opérations avec parties liées à reporter dans l'annexe des comptes annuels.
 */
object PartiesLieesTable : Table("parties_liees") {
    val id = integer("id").autoIncrement()
    /**
     * Indexed because rows are selected by year for the annual notes.
     */
    val year = integer("year").index()
    val tiers = varchar("tiers", 200)          // Nom du tiers lié
    val nature = varchar("nature", 300)        // Nature de l'opération
    /**
     * Stored as a double, not a fixed-point decimal.
     */
    val montant = double("montant")            // Montant
    val notes = text("notes").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
