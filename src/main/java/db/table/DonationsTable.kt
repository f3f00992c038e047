/*
 * Declares the Exposed schema for received donations, linking each row by foreign key to an
 * optional donor, pole and project, and carrying receipt, deposit, recurrence and import batch
 * fields.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object DonationsTable : Table("donations") {
    val id = integer("id").autoIncrement()
    /**
     * Because references() comes before nullable(), the column is a nullable foreign key: null is
     * allowed, but any non-null value must exist in DonorsTable.id.
     */
    val donorId = integer("donor_id").references(DonorsTable.id).nullable()
    val donorName = varchar("donor_name", 200).default("Anonyme")
    val amount = double("amount")
    val date = long("date")
    /**
     * Payment method and category have no default, so every insert must set them.
     */
    val paymentMethod = varchar("payment_method", 20)
    val category = varchar("category", 30)
    val poleId = integer("pole_id").references(PolesTable.id).nullable()
    val projectId = integer("project_id").references(ProjectsTable.id).nullable()
    val isAnonymous = bool("is_anonymous").default(false)
    val wantsFiscalReceipt = bool("wants_fiscal_receipt").default(false)
    val isForeignOrigin = bool("is_foreign_origin").default(false)
    val fiscalReceiptDate = long("fiscal_receipt_date").nullable()
    val status = varchar("status", 20).default("RECEIVED") // DonationStatus stored as text
    val bankDepositDate = long("bank_deposit_date").nullable()
    val importBatchId = integer("import_batch_id").nullable().index()
    val receivedBy = varchar("received_by", 200).nullable()
    val notes = text("notes").nullable()
    val isRecurring = bool("is_recurring").default(false)
    val recurringMonths = integer("recurring_months").nullable()
    val projectLabel = varchar("project_label", 200).nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
