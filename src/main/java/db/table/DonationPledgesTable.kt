/*
 * Declares the Exposed schema for pledged donations, each row holding a donor, a promised amount
 * and an expected date, plus an optional indexed import batch.
 */
package db.table

import org.jetbrains.exposed.sql.Table

/**
 * Engagements / promesses de don. Status is stored as text (default PENDING);
 * a fulfilled pledge records fulfilledDonationId / fulfilledDate.
 */
object DonationPledgesTable : Table("donation_pledges") {
    val id = integer("id").autoIncrement()
    val donorId = integer("donor_id").nullable()
    val donorName = varchar("donor_name", 200)
    val amount = double("amount")
    val expectedDate = long("expected_date")
    val category = varchar("category", 30).default("GENERAL")
    val projectLabel = varchar("project_label", 200).nullable()
    val notes = text("notes").nullable()
    val status = varchar("status", 20).default("PENDING")
    /**
     * Neither this column nor donor_id declares a reference, so a fulfilled pledge's donation id
     * is not checked against the donations table.
     */
    val fulfilledDonationId = integer("fulfilled_donation_id").nullable()
    val fulfilledDate = long("fulfilled_date").nullable()

    val importBatchId = integer("import_batch_id").nullable().index()

    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
