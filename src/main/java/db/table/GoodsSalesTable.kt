/*
 * Maps the goods_sales table through Exposed: one row per sale, with item, quantity, unit and
 * total price, an optional buyer, payment details and an optional import batch.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object GoodsSalesTable : Table("goods_sales") {
    val id = integer("id").autoIncrement()
    val itemName = varchar("item_name", 200)
    val quantity = integer("quantity").default(1)
    val unitPrice = double("unit_price")
    val totalAmount = double("total_amount")
    val buyerName = varchar("buyer_name", 200).nullable()
    val date = long("date")
    val paymentMethod = varchar("payment_method", 20).default("CASH")
    val bankDepositDate = long("bank_deposit_date").nullable()
    /**
     * Indexed so lookups by batch id avoid a full scan; null for rows not tied to a batch.
     */
    val importBatchId = integer("import_batch_id").nullable().index()
    val notes = text("notes").nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
