/*
 * Maps the annexe_declarations table with Exposed, holding one yearly record of free-text sections
 * and an amount, plus creation and update times.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object AnnexeDeclarationsTable : Table("annexe_declarations") {
    val id = integer("id").autoIncrement()
    /**
     * Because of this unique index, each year has at most one declaration row.
     */
    val year = integer("year").uniqueIndex()
    val activitesExercice = text("activites_exercice").nullable()
    val choixComptables = text("choix_comptables").nullable()
    /**
     * Defaults to 0.0 when an insert omits it, while the text fields stay null.
     */
    val remunerationsDirigeants = double("remunerations_dirigeants").default(0.0)
    val remunerationsDirigeantsNote = text("remunerations_dirigeants_note").nullable()
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    override val primaryKey = PrimaryKey(id)
}
