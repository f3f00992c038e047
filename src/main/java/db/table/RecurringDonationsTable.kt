/*
 * Exposed table describing a recurring donation: donor, amount, category, starting year and month,
 * and an optional number of months.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object RecurringDonationsTable : Table("recurring_donations") {
    val id = integer("id").autoIncrement()
    /**
     * The donor id is optional, while donorName is non-null, so a name is stored even when no
     * donor id is set.
     */
    val donorId = integer("donor_id").nullable()
    val donorName = varchar("donor_name", 200)
    val amount = double("amount")
    val category = varchar("category", 50)
    val startYear = integer("start_year")
    val startMonth = integer("start_month")
    /**
     * Nullable, so a donation can be saved without any duration.
     */
    val durationMonths = integer("duration_months").nullable()
    val isActive = bool("is_active").default(true)
    val notes = text("notes").nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
