/*
 * Records, for each year, the closure date, the carried-forward balance as a double, and a lock
 * flag.
 */
package db.table

import org.jetbrains.exposed.sql.Table

/**
 * Clôture d'exercice, au plus une ligne par année.
 */
object FiscalYearClosuresTable : Table("fiscal_year_closures") {
    val id              = integer("id").autoIncrement()
    /**
     * The unique index makes an insert for an already closed year fail with a constraint
     * violation.
     */
    val year            = integer("year").uniqueIndex()
    val closureDate     = long("closure_date")
    val reportANouveau  = double("report_a_nouveau")
    /**
     * A new closure starts unlocked unless it is set otherwise.
     */
    val locked          = bool("locked").default(false)
    override val primaryKey = PrimaryKey(id)
}
