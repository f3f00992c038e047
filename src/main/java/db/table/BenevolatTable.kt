/*
 * Declares a standalone Exposed table keyed by an auto-incremented id, with heures and tauxHoraire
 * stored as doubles and optional text notes.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object BenevolatTable : Table("benevolat") {
    val id          = integer("id").autoIncrement()
    val date        = long("date")
    val description = varchar("description", 300)
    val heures      = double("heures")
    val tauxHoraire = double("taux_horaire")
    val notes       = text("notes").nullable()
    val createdAt   = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
