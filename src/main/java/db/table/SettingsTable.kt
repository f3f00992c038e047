/*
 * Exposed key-value table whose key is the primary key, so each key appears at most once.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object SettingsTable : Table("settings") {
    val key = varchar("key", 100)
    val value = text("value")

    override val primaryKey = PrimaryKey(key)
}
