/*
 * Maps the bank_label_mapping_allocations table with Exposed, splitting a label mapping across
 * virtual accounts by percent.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object BankLabelMappingAllocationsTable : Table("bank_label_mapping_allocations") {
    val id = integer("id").autoIncrement()
    /**
     * Since mappingId is not unique, one mapping can have several allocation rows.
     */
    val mappingId = integer("mapping_id").references(BankLabelMappingsTable.id)
    val virtualAccountId = integer("virtual_account_id")
    val percent = double("percent")
    override val primaryKey = PrimaryKey(id)
}
