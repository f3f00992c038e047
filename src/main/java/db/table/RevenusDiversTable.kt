/*
 * Exposed table for miscellaneous income entries with amount, category, payment method and an
 * optional covered period.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object RevenusDiversTable : Table("revenus_divers") {
    val id = integer("id").autoIncrement()
    val amount = double("amount")
    val category = varchar("category", 30).default("AUTRE")
    val date = long("date")
    val paymentMethod = varchar("payment_method", 20).default("CASH")
    val bankDepositDate = long("bank_deposit_date").nullable()
    /**
     * The start month and the duration are separately nullable, so either one can be set without
     * the other.
     */
    val periodeCouverteDebutMois = integer("periode_couverte_debut_mois").nullable()
    val periodeCouverteDureeMois = integer("periode_couverte_duree_mois").nullable()
    /**
     * Indexed, so rows from one import batch can be looked up together.
     */
    val importBatchId = integer("import_batch_id").nullable().index()
    val notes = text("notes").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
