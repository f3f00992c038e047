package db.table

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.Table.PrimaryKey

/**
 * Comptes virtuels — sous-comptes internes pour suivre les fonds alloués par catégorie.
 */
object VirtualAccountsTable : Table("virtual_accounts") {
    val id          = integer("id").autoIncrement()
    val name        = varchar("name", 200)
    val type        = varchar("type", 30)
    /**
     * Plain string up to 100 characters; no unique constraint is declared on it.
     */
    val categoryKey = varchar("category_key", 100)
    val createdAt   = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
