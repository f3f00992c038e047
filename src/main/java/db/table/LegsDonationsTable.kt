/*
 * Defines the Exposed table for received bequests and donations. Each row holds a value, the donor
 * or testator, receipt and creation timestamps, optional usufruct and inalienability terms in
 * months, and optional sale data.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object LegsDonationsTable : Table("legs_donations") {
    val id = integer("id").autoIncrement()
    val type = varchar("type", 30)
    val libelle = varchar("libelle", 300)
    val donateurTestateur = varchar("donateur_testateur", 200)
    val dateReception = long("date_reception")            // epoch millis
    val valeur = double("valeur")                         // Valeur comptable en origine
    val avecStipulationFondsPropres = bool("avec_stipulation_fonds_propres").default(false)
    /**
     * Nullable duration in months; a null value means no usufruct duration is stored.
     */
    val dureeUsufruitMois = integer("duree_usufruit_mois").nullable()
    /**
     * Plain integer with no reference declared, so the schema does not check it against any table.
     */
    val virtualAccountId = integer("virtual_account_id").nullable()
    val dateCession = long("date_cession").nullable()     // null si encore détenu
    val prixCession = double("prix_cession").nullable()   // null si encore détenu
    // Patrimoine étranger (provenance hors France)
    val isForeignOrigin = bool("is_foreign_origin").default(false)
    // Clause d'inaliénabilité
    val clauseInalienabilite = bool("clause_inalienabilite").default(false)
    /**
     * Months as a nullable integer; the schema does not tie this column to clauseInalienabilite.
     */
    val dureeInalienabiliteMois = integer("duree_inalienabilite_mois").nullable()
    val notes = text("notes").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
