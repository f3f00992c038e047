/*
 * Exposed table of loans with direction, counterparty, amount, start and maximum due dates, and
 * status. Other tables reference its id.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object LoansTable : Table("loans") {
    val id = integer("id").autoIncrement()
    val direction = varchar("direction", 10)
    val personName = varchar("person_name", 200)
    val isOrganization = bool("is_organization").default(false)
    val amount = double("amount")
    val startDate = long("start_date")
    val maxDueDate = long("max_due_date")
    val notes = text("notes").nullable()
    /**
     * Free text up to 10 characters; inserts that omit it get "ACTIVE".
     */
    val status = varchar("status", 10).default("ACTIVE")
    val virtualAccountId = integer("virtual_account_id").nullable()
    val importBatchId = integer("import_batch_id").nullable().index()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
