package repository

import db.table.DonationsTable
import db.table.DonorsTable
import kotlinx.coroutines.Dispatchers
import model.Donor
import model.DonorType
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

class DonorRepositoryImpl : DonorRepository {

    /**
     * Runs block inside a new suspended transaction on Dispatchers.IO and returns its result, so
     * every query here runs off the caller's dispatcher.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getAll(): List<Donor> = dbQuery {
        // On charge d'abord les stats agrégées de tous les donateurs en une seule requête
        val stats = DonationsTable
            .select(DonationsTable.donorId, DonationsTable.amount.sum(), DonationsTable.id.count())
            .where { DonationsTable.donorId.isNotNull() }
            .groupBy(DonationsTable.donorId)
            .associate { row ->
                (row[DonationsTable.donorId] as Int) to Pair(
                    row[DonationsTable.amount.sum()] ?: 0.0,
                    row[DonationsTable.id.count()].toInt()
                )
            }
        DonorsTable.selectAll()
            .where { DonorsTable.deletedAt.isNull() }
            .orderBy(DonorsTable.lastName)
            .map { row -> toDonor(row).let { donor ->
                val (total, count) = stats[donor.id] ?: Pair(0.0, 0)
                donor.copy(totalDonated = total, donationCount = count)
            }}
    }

    override suspend fun getById(id: Int): Donor? = dbQuery {
        DonorsTable.selectAll()
            .where { DonorsTable.id eq id }
            .singleOrNull()?.let { toDonor(it) }
    }

    override suspend fun search(query: String): List<Donor> = dbQuery {
        // Wraps the lowercased query in % so LIKE matches it anywhere. Each column is also
        // lowercased, so "Dup" becomes "%dup%" and matches "Dupont".
        val q = "%${query.lowercase()}%"
        DonorsTable.selectAll()
            .where {
                DonorsTable.deletedAt.isNull() and (
                    (DonorsTable.firstName.lowerCase() like q) or
                    (DonorsTable.lastName.lowerCase() like q) or
                    (DonorsTable.email.lowerCase() like q) or
                    (DonorsTable.company.lowerCase() like q)
                )
            }
            .map { toDonor(it) }
    }

    override suspend fun filterByType(type: DonorType): List<Donor> = dbQuery {
        DonorsTable.selectAll()
            .where { DonorsTable.deletedAt.isNull() and (DonorsTable.donorType eq type.name) }
            .map { toDonor(it) }
    }

    override suspend fun getWithPendingFiscalReceipt(): List<Donor> = dbQuery {
        DonorsTable.selectAll()
            .where {
                // A donor qualifies only if they opted in at donor level and at least one of their
                // donations also asks for a receipt and has no fiscalReceiptDate yet.
                DonorsTable.deletedAt.isNull() and (DonorsTable.wantsFiscalReceipt eq true) and
                    (DonorsTable.id inSubQuery DonationsTable.select(DonationsTable.donorId)
                        .where { (DonationsTable.wantsFiscalReceipt eq true) and DonationsTable.fiscalReceiptDate.isNull() })
            }
            .map { toDonor(it) }
    }

    override suspend fun insert(donor: Donor): Int = dbQuery {
        DonorsTable.insert {
            it[firstName] = donor.firstName
            it[lastName] = donor.lastName
            it[company] = donor.company
            it[isLegalEntity] = donor.isLegalEntity
            it[siren] = donor.siren
            it[legalForm] = donor.legalForm
            it[address] = donor.address
            it[postalCode] = donor.postalCode
            it[city] = donor.city
            it[phone] = donor.phone
            it[email] = donor.email
            it[donorType] = donor.donorType.name
            it[notes] = donor.notes
            it[wantsFiscalReceipt] = donor.wantsFiscalReceipt
            it[importBatchId] = donor.importBatchId
            // createdAt comes from the clock at insert time, not from donor, and it is the column
            // deleteByDateRange filters on. The insert returns the generated id.
            it[createdAt] = System.currentTimeMillis()
        } get DonorsTable.id
    }

    override suspend fun update(donor: Donor) {
        dbQuery {
            // Locks the target row with SELECT ... FOR UPDATE until the transaction ends; the
            // result is not used. If the id is missing, nothing is locked and the update changes
            // zero rows without error.
            DonorsTable.selectAll()
                .where { DonorsTable.id eq donor.id }
                .forUpdate()
                .singleOrNull()
            // createdAt, importBatchId and deletedAt are not in the update set, so they keep their
            // stored values.
            DonorsTable.update({ DonorsTable.id eq donor.id }) {
                it[firstName]        = donor.firstName
                it[lastName]         = donor.lastName
                it[company]          = donor.company
                it[isLegalEntity]    = donor.isLegalEntity
                it[siren]            = donor.siren
                it[legalForm]        = donor.legalForm
                it[address]          = donor.address
                it[postalCode]       = donor.postalCode
                it[city]             = donor.city
                it[phone]            = donor.phone
                it[email]            = donor.email
                it[donorType]        = donor.donorType.name
                it[notes]            = donor.notes
                it[wantsFiscalReceipt] = donor.wantsFiscalReceipt
            }
        }
    }

    override suspend fun delete(id: Int) {
        dbQuery {
            DonorsTable.selectAll()
                .where { DonorsTable.id eq id }
                .forUpdate()
                .singleOrNull()
            // The row stays in the table, so getById still returns it, while queries filtering on
            // deletedAt.isNull() drop it. Deleting it again overwrites the timestamp.
            DonorsTable.update({ DonorsTable.id eq id }) {
                it[deletedAt] = System.currentTimeMillis()
            }
        }
    }

    override suspend fun deleteByBatch(batchId: Int) {
        // The ids are read in one transaction, but each delete opens its own. A failure partway
        // leaves the earlier rows deleted, and rows of the batch that were already deleted get
        // restamped.
        val ids = dbQuery {
            DonorsTable.selectAll()
                .where { DonorsTable.importBatchId eq batchId }
                .map { it[DonorsTable.id] }
        }
        ids.forEach { delete(it) } // soft-delete individuel
    }

    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val ids = dbQuery {
            DonorsTable.selectAll()
                .where { (DonorsTable.createdAt greaterEq startMs) and (DonorsTable.createdAt lessEq endMs) and DonorsTable.deletedAt.isNull() }
                .map { it[DonorsTable.id] }
        }
        ids.forEach { delete(it) } // soft-delete
    }

    override suspend fun deleteAll() {
        // The range 0..Long.MAX_VALUE covers every non-negative createdAt, so every donor not yet
        // deleted is soft-deleted, one transaction per donor.
        deleteByDateRange(0, Long.MAX_VALUE)
    }

    override suspend fun count(): Long = dbQuery {
        DonorsTable.selectAll()
            .where { DonorsTable.deletedAt.isNull() }
            .count()
    }

    /**
     * DonorType.valueOf throws IllegalArgumentException if the stored donorType names no constant.
     * totalDonated and donationCount are not set here; only getAll fills them, through copy.
     */
    private fun toDonor(row: ResultRow) = Donor(
        id               = row[DonorsTable.id],
        firstName        = row[DonorsTable.firstName],
        lastName         = row[DonorsTable.lastName],
        company          = row[DonorsTable.company],
        isLegalEntity    = row[DonorsTable.isLegalEntity],
        siren            = row[DonorsTable.siren],
        legalForm        = row[DonorsTable.legalForm],
        address          = row[DonorsTable.address],
        postalCode       = row[DonorsTable.postalCode],
        city             = row[DonorsTable.city],
        phone            = row[DonorsTable.phone],
        email            = row[DonorsTable.email],
        donorType        = DonorType.valueOf(row[DonorsTable.donorType]),
        notes            = row[DonorsTable.notes],
        wantsFiscalReceipt = row[DonorsTable.wantsFiscalReceipt],
        importBatchId    = row[DonorsTable.importBatchId],
        createdAt        = row[DonorsTable.createdAt]
    )
}
