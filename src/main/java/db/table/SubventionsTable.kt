/*
 * Declares the Exposed mapping for the subventions table: one row per grant, keyed by an
 * auto-incremented integer id, with its dates and creation time stored as long values.
 */
package db.table

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Table.PrimaryKey

/**
 * Subventions reçues.
 */
object SubventionsTable : Table("subventions") {
    val id            = integer("id").autoIncrement()
    val financeur     = varchar("financeur", 200)
    val montantTotal  = double("montant_total")           // montant initial reçu
    val dateDebut     = long("date_debut")
    /**
     * Nullable, so a grant can be stored without an end date.
     */
    val dateFin       = long("date_fin").nullable()
    val isForeignOrigin = bool("is_foreign_origin").default(false) // origine étrangère
    val notes         = text("notes").nullable()
    val createdAt     = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
