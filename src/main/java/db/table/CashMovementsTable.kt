/*
 * Declares the Exposed table of movements for cash registers, and each row references one register
 * through an indexed foreign key, so listing a register's movements can use that index.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object CashMovementsTable : Table("cash_movements") {
    val id               = integer("id").autoIncrement()
    val cashRegisterId   = integer("cash_register_id").references(CashRegistersTable.id).index()
    val date             = long("date")
    /**
     * Free text up to 10 characters, and no constraint limits its values.
     */
    val movementType     = varchar("movement_type", 10)
    val label            = varchar("label", 300)
    val supplier         = varchar("supplier", 200).nullable()
    val budgetLabel      = varchar("budget_label", 200).nullable()
    val amount           = double("amount")
    val hasAttachment    = bool("has_attachment").default(false)
    val notes            = text("notes").nullable()
    val virtualAccountId = integer("virtual_account_id").nullable()
    val createdAt        = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
