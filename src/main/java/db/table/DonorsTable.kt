/*
 * Maps the donors table with Exposed, one row per donor, whether a person or a legal entity. The
 * name fields default to empty strings and the contact and company fields are nullable. Because of
 * that, createdAt is the only column an insert must supply.
 */
package db.table

import org.jetbrains.exposed.sql.Table

object DonorsTable : Table("donors") {
    val id              = integer("id").autoIncrement()
    val firstName       = varchar("first_name", 100).default("")
    val lastName        = varchar("last_name", 100).default("")
    val company         = varchar("company", 200).nullable()
    val isLegalEntity   = bool("is_legal_entity").default(false)
    /**
     * Nullable whatever isLegalEntity holds, because the schema does not tie the two together.
     */
    val siren           = varchar("siren", 20).nullable()
    val legalForm       = varchar("legal_form", 100).nullable()
    val address         = text("address").nullable()
    val postalCode      = varchar("postal_code", 20).nullable()
    val city            = varchar("city", 100).nullable()
    val phone           = varchar("phone", 30).nullable()
    val email           = varchar("email", 200).nullable()
    /**
     * Free text of up to 20 characters, so the schema accepts any value.
     */
    val donorType       = varchar("donor_type", 20).default("OCCASIONAL")
    val notes           = text("notes").nullable()
    val wantsFiscalReceipt = bool("wants_fiscal_receipt").default(false)
    /** Lot d'import d'origine du donateur, null sinon. */
    val importBatchId   = integer("import_batch_id").nullable().index()
    /**
     * No default, so every insert must set it explicitly.
     */
    val createdAt       = long("created_at")
    /** Date de suppression, null si le donateur est actif. */
    val deletedAt       = long("deleted_at").nullable()
    override val primaryKey = PrimaryKey(id)
}
