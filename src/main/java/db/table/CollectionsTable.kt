/*
 * Declares the Exposed schema for the collections table, one row per named event's collected money
 * split into coins, bills and card, with optional validators, bank deposit details and import
 * batch link.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object CollectionsTable : Table("collections") {
    val id = integer("id").autoIncrement()
    val eventName = varchar("event_name", 200)
    val location = varchar("location", 200).nullable()
    val date = long("date")
    val responsible = varchar("responsible", 200).nullable()
    /**
     * The three amount columns each default to 0.0 and there is no total column, so a total is
     * their sum.
     */
    val amountCoins = double("amount_coins").default(0.0)
    val amountBills = double("amount_bills").default(0.0)
    val amountCard = double("amount_card").default(0.0)
    val category = varchar("category", 30).default("GENERAL")
    val validator1 = varchar("validator1", 200).nullable()
    val validator2 = varchar("validator2", 200).nullable()
    val bankDepositDate = long("bank_deposit_date").nullable()
    val bankDepositRef = varchar("bank_deposit_ref", 100).nullable()
    val importBatchId = integer("import_batch_id").nullable().index()
    val notes = text("notes").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
