/*
 * Exposed table of dated payment tranches for a subvention, each assigned to a virtual account.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object SubventionTranchesTable : Table("subvention_tranches") {
    val id = integer("id").autoIncrement()
    /**
     * Indexed, but declared without a foreign key reference.
     */
    val subventionId = integer("subvention_id").index()
    val date = long("date")
    val montant = double("montant")
    val virtualAccountId = integer("virtual_account_id")
    val notes = text("notes").nullable()
    val createdAt = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
