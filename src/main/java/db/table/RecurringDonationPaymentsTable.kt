/*
 * Exposed table recording each received payment of a recurring donation, filed under a year and
 * month.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object RecurringDonationPaymentsTable : Table("recurring_donation_payments") {
    val id = integer("id").autoIncrement()
    val recurringDonationId = integer("recurring_donation_id").references(RecurringDonationsTable.id)
    val year = integer("year")
    val month = integer("month")
    /**
     * Plain integer column, with no reference constraint declared here.
     */
    val donationId = integer("donation_id")
    val receivedAt = long("received_at")

    override val primaryKey = PrimaryKey(id)
}
