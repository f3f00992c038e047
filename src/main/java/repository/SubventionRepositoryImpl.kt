/*
 * Stores subventions and their payment tranches in SQL through Exposed, and keeps them in step
 * with accounting. Inserting or updating a subvention posts an engagement journal entry tagged
 * `SUBVENTION_ENGAGEMENT:<id>`. Each tranche credits a virtual account through `vaRepo`, using
 * source "SUBVENTION" and the tranche id as sourceId. Deletes remove those vouchers by source
 * before removing the rows. Insert, update and migration first check the subvention's start date
 * against locked fiscal years, before any transaction opens.
 */
package repository

import accounting.PcgMapping
import db.table.SubventionTranchesTable
import db.table.SubventionsTable
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import model.JournalLine
import model.Subvention
import model.SubventionTranche
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.sum
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.update

class SubventionRepositoryImpl(
    private val vaRepo: VirtualAccountRepository,
    private val accountingRepo: AccountingRepository,
    private val fiscalYearRepo: FiscalYearRepository
) : SubventionRepository {

    /**
     * Runs the block in a suspended Exposed transaction on the IO dispatcher; every read in this
     * class goes through it.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    // Refuse toute modification dont la date tombe dans un exercice clôturé et verrouillé.
    private suspend fun checkNotLocked(date: Long) {
        // Throws before any transaction starts, so a refused operation writes nothing.
        if (fiscalYearRepo.isDateLocked(date)) throw IllegalStateException("Exercice clôturé et verrouillé : cette opération n'est plus modifiable.")
    }

    // Écriture d'engagement (débit subventions à recevoir, crédit subvention), `pieceRef` =
    // SUBVENTION_ENGAGEMENT:id, datée à la date de début de la subvention.
    private suspend fun postEngagementEntry(item: Subvention, id: Int) {
        // Posts a balanced two-line entry in journal "VE", with the same montantTotal on the debit
        // and the credit side. The pieceRef built here is the key that migrateToEngagementIfNeeded
        // looks up.
        accountingRepo.recordEntry(
            journalCode = "VE",
            date = item.dateDebut,
            pieceRef = "SUBVENTION_ENGAGEMENT:$id",
            label = "Subvention notifiée — ${item.financeur}",
            lines = listOf(
                JournalLine(accountNumber = PcgMapping.SUBVENTIONS_A_RECEVOIR.number,
                    accountLabel = PcgMapping.SUBVENTIONS_A_RECEVOIR.label,
                    debit = item.montantTotal, credit = 0.0, label = item.financeur),
                JournalLine(accountNumber = PcgMapping.SUBVENTION.number,
                    accountLabel = PcgMapping.SUBVENTION.label,
                    debit = 0.0, credit = item.montantTotal, label = item.financeur)
            )
        )
    }

    override suspend fun getAll(): List<Subvention> = dbQuery {
        SubventionsTable.selectAll()
            .orderBy(SubventionsTable.dateDebut, SortOrder.DESC)
            .map { it.toSubvention() }
    }

    override suspend fun getById(id: Int): Subvention? = dbQuery {
        SubventionsTable.selectAll()
            .where { SubventionsTable.id eq id }
            .singleOrNull()
            ?.toSubvention()
    }

    override suspend fun insert(item: Subvention): Int {
        // Garde-fou clôture.
        checkNotLocked(item.dateDebut)
        // Insert + engagement dans une même transaction.
        return newSuspendedTransaction(Dispatchers.IO) {
            val newId = SubventionsTable.insert {
                it[financeur] = item.financeur
                it[montantTotal] = item.montantTotal
                it[dateDebut] = item.dateDebut
                it[dateFin] = item.dateFin
                it[isForeignOrigin] = item.isForeignOrigin
                it[notes] = item.notes
                // createdAt is stamped only here; update leaves the column untouched, so it keeps
                // the creation time.
                it[createdAt] = System.currentTimeMillis()
            }.get(SubventionsTable.id)

            // Écriture d'engagement posée à la notification.
            postEngagementEntry(item, newId)

            newId
        }
    }

    override suspend fun update(item: Subvention) {
        // The lock is checked against the incoming dateDebut only; the stored row is not read
        // before the check.
        checkNotLocked(item.dateDebut)
        // Update + réécriture de l'engagement dans une même transaction (comme insert).
        newSuspendedTransaction(Dispatchers.IO) {
            // Source de l'engagement purgée le temps de la réécriture.
            vaRepo.deleteBySource("SUBVENTION_ENGAGEMENT", item.id)
            // The updated row count is not checked, so an id with no row still reaches
            // postEngagementEntry below.
            SubventionsTable.update({ SubventionsTable.id eq item.id }) {
                it[financeur] = item.financeur
                it[montantTotal] = item.montantTotal
                it[dateDebut] = item.dateDebut
                it[dateFin] = item.dateFin
                it[isForeignOrigin] = item.isForeignOrigin
                it[notes] = item.notes
            }
            // Réécrit l'écriture d'engagement avec le montant total à jour.
            postEngagementEntry(item, item.id)
        }
    }

    /**
     * Tranches are read in their own transaction before the delete transaction opens. No lock
     * check is made here.
     */
    override suspend fun delete(id: Int) {
        // Vouchers des tranches supprimés en cascade.
        val tranches = getTranches(id)
        newSuspendedTransaction(Dispatchers.IO) {
            // Each tranche voucher is found by source "SUBVENTION" and the tranche id, matching
            // what addTranche passed to credit.
            tranches.forEach { t -> vaRepo.deleteBySource("SUBVENTION", t.id) }
            // Supprime aussi la source d'engagement.
            vaRepo.deleteBySource("SUBVENTION_ENGAGEMENT", id)
            // Child tranche rows are removed before the parent subvention row.
            SubventionTranchesTable.deleteWhere { SubventionTranchesTable.subventionId eq id }
            SubventionsTable.deleteWhere { SubventionsTable.id eq id }
        }
    }

    /**
     * Both bounds are inclusive. For example, a subvention with dateDebut exactly equal to endMs
     * is deleted.
     */
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        // Suppression des subventions dont la date de début tombe dans la période.
        val ids = dbQuery {
            SubventionsTable.selectAll()
                .where { (SubventionsTable.dateDebut greaterEq startMs) and (SubventionsTable.dateDebut lessEq endMs) }
                .map { it[SubventionsTable.id] }
        }
        // Each id goes through delete in its own transactions, so a failure partway leaves the
        // earlier deletions committed.
        ids.forEach { delete(it) }
    }

    /**
     * Newest tranche first.
     */
    override suspend fun getTranches(subventionId: Int): List<SubventionTranche> = dbQuery {
        SubventionTranchesTable.selectAll()
            .where { SubventionTranchesTable.subventionId eq subventionId }
            .orderBy(SubventionTranchesTable.date, SortOrder.DESC)
            .map { it.toTranche() }
    }

    /**
     * The tranche insert and the virtual-account credit share one transaction block. The generated
     * id becomes the voucher's sourceId, which deleteTranche and delete later use to find it.
     */
    override suspend fun addTranche(tranche: SubventionTranche): Int = newSuspendedTransaction(Dispatchers.IO) {
        val id = SubventionTranchesTable.insert {
            it[subventionId] = tranche.subventionId
            it[date] = tranche.date
            it[montant] = tranche.montant
            it[virtualAccountId] = tranche.virtualAccountId
            it[notes] = tranche.notes
            it[createdAt] = System.currentTimeMillis()
        }.get(SubventionTranchesTable.id)
        // Crédite la ligne de partition affectée de la tranche, imputée en subventions à recevoir.
        val pcg = PcgMapping.SUBVENTIONS_A_RECEVOIR
        vaRepo.credit(
            tranche.virtualAccountId, tranche.montant,
            "SUBVENTION", id, "Subvention — tranche",
            tranche.date, pcg.number, pcg.label
        )
        id
    }

    /**
     * The voucher is removed by source first, then the tranche row, inside one transaction block.
     */
    override suspend fun deleteTranche(id: Int) {
        newSuspendedTransaction(Dispatchers.IO) {
            vaRepo.deleteBySource("SUBVENTION", id)
            SubventionTranchesTable.deleteWhere { SubventionTranchesTable.id eq id }
        }
    }

    /**
     * Summed in memory over getTranches; a subvention with no tranches gives 0.0.
     */
    override suspend fun getTotalReceived(subventionId: Int): Double =
        getTranches(subventionId).sumOf { it.montant }

    override suspend fun sumTranchesByYear(year: Int): Double {
        return dbQuery {
            // Calendar months are 0-based here, so 0 is January and 11 is December, in the default
            // time zone. For 2024 this spans 1 January 00:00:00.000 to 31 December 23:59:59.999
            // local time, and both ends are compared inclusively.
            val calStart = Calendar.getInstance().apply { set(year, 0, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
            val calEnd = Calendar.getInstance().apply { set(year, 11, 31, 23, 59, 59); set(Calendar.MILLISECOND, 999) }
            val start = calStart.timeInMillis
            val end = calEnd.timeInMillis

            // SQL SUM yields a null value when no tranche matches, which the elvis operator turns
            // into 0.0.
            SubventionTranchesTable
                .select(SubventionTranchesTable.montant.sum())
                .where { (SubventionTranchesTable.date greaterEq start) and (SubventionTranchesTable.date lessEq end) }
                .singleOrNull()
                ?.get(SubventionTranchesTable.montant.sum()) ?: 0.0
        }
    }

    // ── Migration vers l'écriture d'engagement ─────

    override suspend fun migrateToEngagementIfNeeded(id: Int): Boolean {
        // Une écriture d'engagement existe déjà → rien à faire.
        if (accountingRepo.hasEntryWithPieceRef("SUBVENTION_ENGAGEMENT:$id")) return false
        // Returns false, without writing, when the engagement entry already exists or the id has
        // no subvention.
        val item = getById(id) ?: return false
        checkNotLocked(item.dateDebut)
        val tranches = getTranches(id)
        // 1) Chaque voucher de tranche est supprimé puis recréé (même source/sourceId),
        //    imputé en subventions à recevoir.
        val pcg = PcgMapping.SUBVENTIONS_A_RECEVOIR
        // Each voucher is deleted and then recreated with the same source and sourceId, now booked
        // to SUBVENTIONS_A_RECEVOIR. These calls are not wrapped in a transaction block here.
        tranches.forEach { t ->
            vaRepo.deleteBySource("SUBVENTION", t.id)
            vaRepo.credit(
                t.virtualAccountId, t.montant,
                "SUBVENTION", t.id, "Subvention — tranche",
                t.date, pcg.number, pcg.label
            )
        }
        // 2) L'écriture d'engagement.
        postEngagementEntry(item, id)
        // true means the vouchers were rewritten and the engagement entry was posted.
        return true
    }

    // ── Recettes d'origine étrangère ─────────────────

    override suspend fun sumForeignOriginByYear(year: Int): Double = dbQuery {
        // Counts the tranches received in the year, whatever year the subvention started.
        val start = Calendar.getInstance().apply { set(year, 0, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // Same inclusive local-calendar year bounds as sumTranchesByYear.
        val end = Calendar.getInstance().apply { set(year, 11, 31, 23, 59, 59); set(Calendar.MILLISECOND, 999) }.timeInMillis
        // The subquery keeps only tranches whose parent subvention has isForeignOrigin set. The
        // amounts are summed in Kotlin, so no matching rows gives 0.0.
        SubventionTranchesTable.selectAll()
            .where {
                (SubventionTranchesTable.date greaterEq start) and
                    (SubventionTranchesTable.date lessEq end) and
                    (SubventionTranchesTable.subventionId inSubQuery
                        SubventionsTable.select(SubventionsTable.id).where { SubventionsTable.isForeignOrigin eq true })
            }
            .sumOf { it[SubventionTranchesTable.montant] }
    }

    /**
     * Maps a SubventionsTable row to Subvention field by field; it is used by getAll and getById.
     */
    private fun ResultRow.toSubvention() = Subvention(
        id = this[SubventionsTable.id], financeur = this[SubventionsTable.financeur],
        montantTotal = this[SubventionsTable.montantTotal], dateDebut = this[SubventionsTable.dateDebut],
        dateFin = this[SubventionsTable.dateFin], isForeignOrigin = this[SubventionsTable.isForeignOrigin],
        notes = this[SubventionsTable.notes], createdAt = this[SubventionsTable.createdAt]
    )

    /**
     * Maps a SubventionTranchesTable row to SubventionTranche; it is used by getTranches.
     */
    private fun ResultRow.toTranche() = SubventionTranche(
        id = this[SubventionTranchesTable.id],
        subventionId = this[SubventionTranchesTable.subventionId],
        date = this[SubventionTranchesTable.date],
        montant = this[SubventionTranchesTable.montant],
        virtualAccountId = this[SubventionTranchesTable.virtualAccountId],
        notes = this[SubventionTranchesTable.notes],
        createdAt = this[SubventionTranchesTable.createdAt]
    )
}
