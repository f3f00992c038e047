/*
 * Maps the bank_label_mappings table with Exposed, linking a normalized bank label and amount to
 * an action, optional categories, donor, text fields and usage times.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object BankLabelMappingsTable : Table("bank_label_mappings") {
    val id = integer("id").autoIncrement()
    val normalizedLabel = varchar("normalized_label", 300)
    val amount = double("amount")
    val action = varchar("action", 40)
    val donationCategory = varchar("donation_category", 40).nullable()
    val expenseCategory = varchar("expense_category", 40).nullable()
    val revenuDiversCategory = varchar("revenu_divers_category", 40).nullable()
    val donorId = integer("donor_id").nullable()
    val text1 = varchar("text1", 300).nullable()
    val text2 = varchar("text2", 300).nullable()
    val projectLabel = varchar("project_label", 300).nullable()
    val isAnonymous = bool("is_anonymous").default(false)
    val lastUsedAt = long("last_used_at")
    /**
     * Rows inserted without this value get 0.
     */
    val lastTransactionDate = long("last_transaction_date").default(0L)
    override val primaryKey = PrimaryKey(id)

    /**
     * The unique pair means that a label seen with two different amounts gets two rows, while a
     * repeated label and amount pair is rejected on insert.
     */
    init { uniqueIndex(normalizedLabel, amount) }
}
