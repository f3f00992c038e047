package db.table

import org.jetbrains.exposed.sql.Table

/**
 * Rows in expense_allocations and global_expense_payments reference this id.
 */
object GlobalExpensesTable : Table("global_expenses") {
    val id                = integer("id").autoIncrement()
    val label             = varchar("label", 300)
    val supplier          = varchar("supplier", 200).nullable()
    val amount            = double("amount")
    val date              = long("date")
    /**
     * Category is capped at 30 characters.
     */
    val category          = varchar("category", 30)
    val destinationOverride = varchar("destination_override", 40).nullable() // per-expense rule override
    /** Date de réception effective de la facture, null sinon. */
    val dateReceptionReelle = long("date_reception_reelle").nullable()
    /** Période couverte par la prestation (mois de début et durée en mois), null sinon. */
    val periodeCouverteDebutMois = integer("periode_couverte_debut_mois").nullable()
    /**
     * Start month and duration are separate nullable columns; nothing here requires both to be set
     * together.
     */
    val periodeCouverteDureeMois = integer("periode_couverte_duree_mois").nullable()
    /** Lot d'import d'origine de la dépense, null sinon. */
    val importBatchId     = integer("import_batch_id").nullable().index()
    val notes             = text("notes").nullable()
    val createdAt         = long("created_at")
    override val primaryKey = PrimaryKey(id)
}
