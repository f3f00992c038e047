/*
 * Maps immobilisation_payments: dated amounts recorded against one immobilisation and a virtual
 * account id, with a foreign key on the immobilisation column to immobilisations.id.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ImmobilisationPaymentsTable : Table("immobilisation_payments") {
    val id = integer("id").autoIncrement()
    val immobilisationId = integer("immobilisation_id").references(ImmobilisationsTable.id)
    val virtualAccountId = integer("virtual_account_id")
    val amount = double("amount")
    val date = long("date")
    val notes = text("notes").nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
