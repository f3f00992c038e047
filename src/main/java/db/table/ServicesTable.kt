/*
 * Exposed table for services billed to clients; payment method and category fall back to defaults
 * when omitted.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object ServicesTable : Table("services") {
    val id = integer("id").autoIncrement()
    val clientName = varchar("client_name", 200)
    /**
     * Defaults to an empty string, so this column always holds a value.
     */
    val clientFirstName = varchar("client_first_name", 200).default("")
    val description = varchar("description", 500)
    val amount = double("amount")
    val serviceDate = long("service_date")
    val paymentMethod = varchar("payment_method", 20).default("CASH")
    val category = varchar("category", 20).default("OTHER")
    val bankDepositDate = long("bank_deposit_date").nullable()
    /**
     * Indexed nullable batch id, so rows from one batch can be found together.
     */
    val importBatchId = integer("import_batch_id").nullable().index()
    val notes = text("notes").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
