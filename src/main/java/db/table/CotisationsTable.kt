/*
 * Declares the Exposed schema for the cotisations ledger, in which each row records an amount for
 * a period paid by some method and can be tied to an import batch.
 */
package db.table

import org.jetbrains.exposed.sql.Table

/**
 * Dues/contribution ledger (cotisations). memberId is nullable.
 */
object CotisationsTable : Table("cotisations") {
    val id = integer("id").autoIncrement()
    /**
     * This is a plain integer with no foreign-key reference, unlike donor_id in donations, so the
     * database does not check it.
     */
    val memberId = integer("member_id").nullable()
    val memberName = varchar("member_name", 200)
    val firstName = varchar("first_name", 100).default("")
    val lastName = varchar("last_name", 100).default("")
    val amount = double("amount")
    val period = varchar("period", 10)
    val category = varchar("category", 20).default("REGULAR")
    val paymentMethod = varchar("payment_method", 20).default("CASH")
    val date = long("date")
    val bankDepositDate = long("bank_deposit_date").nullable()
    val importBatchId = integer("import_batch_id").nullable().index()
    val notes = text("notes").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
