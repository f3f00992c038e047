/*
 * Maps immobilisation_allocations: each row gives one immobilisation a percent and an amount
 * assigned to a virtual account id.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ImmobilisationAllocationsTable : Table("immobilisation_allocations") {
    val id                = integer("id").autoIncrement()
    val immobilisationId  = integer("immobilisation_id").references(ImmobilisationsTable.id)
    /**
     * A plain integer with no foreign key, unlike immobilisationId.
     */
    val virtualAccountId  = integer("virtual_account_id")
    val percent           = double("percent")
    val amount            = double("amount")

    override val primaryKey = PrimaryKey(id)
}
