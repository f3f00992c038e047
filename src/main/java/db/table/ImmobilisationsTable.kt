/*
 * Maps the immobilisations table: a labelled amount with acquisition date, dureeAnnees, optional
 * virtual account and optional disposal data; allocation and payment rows reference its id.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ImmobilisationsTable : Table("immobilisations") {
    val id               = integer("id").autoIncrement()
    val label            = varchar("label", 300)
    val amount           = double("amount")
    val acquisitionDate  = long("acquisition_date")
    val dureeAnnees      = integer("duree_annees")
    val virtualAccountId = integer("virtual_account_id").nullable()
    val notes            = text("notes").nullable()
    /**
     * Disposal date and amount are nullable, so a row with no disposal stored leaves both null.
     */
    val disposalDate     = long("disposal_date").nullable()
    val disposalAmount   = double("disposal_amount").nullable()
    val importBatchId    = integer("import_batch_id").nullable().index()
    /**
     * Separate from importBatchId so the acquisition and the disposal can each point to a
     * different import batch.
     */
    val disposalImportBatchId = integer("disposal_import_batch_id").nullable().index()
    val createdAt        = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
