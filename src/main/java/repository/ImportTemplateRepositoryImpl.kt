/*
 * Persists import templates with Exposed, storing the import type as its enum name and the column
 * mappings as one "key:value|key:value" string. Writes pass through encodeMappings, and reads
 * rebuild each ImportTemplate through toTemplate and decodeMappings, so both sides must agree on
 * the separators and substitute characters. Each method runs in its own suspended transaction on
 * the IO dispatcher.
 */
package repository

import db.table.ImportTemplatesTable
import kotlinx.coroutines.Dispatchers
import model.ImportTemplate
import model.ImportType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class ImportTemplateRepositoryImpl : ImportTemplateRepository {

    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getAll(): List<ImportTemplate> = dbQuery {
        ImportTemplatesTable.selectAll()
            .orderBy(ImportTemplatesTable.name, SortOrder.ASC)
            .map { it.toTemplate() }
    }

    /**
     * The filter compares against the enum name string, the same form insert stores.
     */
    override suspend fun getByType(type: ImportType): List<ImportTemplate> = dbQuery {
        ImportTemplatesTable.selectAll()
            .where { ImportTemplatesTable.importType eq type.name }
            .orderBy(ImportTemplatesTable.name, SortOrder.ASC)
            .map { it.toTemplate() }
    }

    override suspend fun insert(template: ImportTemplate): Int = dbQuery {
        ImportTemplatesTable.insert {
            it[name] = template.name
            it[importType] = template.importType.name
            it[mappings] = encodeMappings(template.mappings)
            // createdAt is stamped from the clock at insert time. Both template.createdAt and
            // template.id are ignored.
            it[createdAt] = System.currentTimeMillis()
        }[ImportTemplatesTable.id]
    }

    override suspend fun delete(id: Int) = dbQuery {
        ImportTemplatesTable.deleteWhere { ImportTemplatesTable.id eq id }
        Unit
    }

    // Separators inside keys and values are swapped for look-alike characters so they survive the "k:v|k:v" format
    private fun encodeMappings(m: Map<String, String>): String =
        m.entries.joinToString("|") { (k, v) ->
            "${k.replace("|", "‖").replace(":", "：")}:${v.replace("|", "‖").replace(":", "：")}"
        }

    private fun decodeMappings(s: String): Map<String, String> {
        // A blank string decodes to an empty map. encodeMappings produces an empty string for an
        // empty map.
        if (s.isBlank()) return emptyMap()
        // Entries are split on the ASCII "|" and then at their first ASCII colon, and the
        // substitutes are restored only after splitting. For example, "a：b:c" decodes to "a:b" to
        // "c". Entries without a colon are dropped, and toMap keeps the last value for a duplicate
        // key.
        return s.split("|").mapNotNull { entry ->
            val idx = entry.indexOf(':')
            if (idx < 0) return@mapNotNull null
            entry.substring(0, idx).replace("‖", "|").replace("：", ":") to
                    entry.substring(idx + 1).replace("‖", "|").replace("：", ":")
        }.toMap()
    }

    // Unknown stored import types fall back to DONATIONS
    private fun ResultRow.toTemplate() = ImportTemplate(
        id = this[ImportTemplatesTable.id],
        name = this[ImportTemplatesTable.name],
        importType = runCatching { ImportType.valueOf(this[ImportTemplatesTable.importType]) }
            .getOrDefault(ImportType.DONATIONS),
        mappings = decodeMappings(this[ImportTemplatesTable.mappings]),
        createdAt = this[ImportTemplatesTable.createdAt],
    )
}
