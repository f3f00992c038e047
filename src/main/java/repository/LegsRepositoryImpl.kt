/*
 * Records legs and donations as rows of an Exposed table and keeps the matching ledger postings in
 * step with each row. Every write first asks fiscalYearRepo whether the date is locked, then
 * changes the row in its own transaction on Dispatchers.IO, then posts through vaRepo or
 * accountingRepo. Postings are tagged with source type "LEGS" or "LEGS_CESSION" plus the row id,
 * or with pieceRef "LEGS:id" or "LEGS_CESSION:id". Update and delete remove everything under those
 * four tags before touching the row, so a row never keeps postings from its earlier values.
 */
package repository

import accounting.PcgMapping
import db.table.LegsDonationsTable
import kotlinx.coroutines.Dispatchers
import model.JournalLine
import model.LegsDonation
import model.LegsType
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

/**
 * Holds no state of its own: rows live in LegsDonationsTable, cash postings go through vaRepo,
 * journal entries through accountingRepo, and lock checks through fiscalYearRepo.
 */
class LegsRepositoryImpl(
    private val vaRepo: VirtualAccountRepository,
    private val accountingRepo: AccountingRepository,
    private val fiscalYearRepo: FiscalYearRepository
) : LegsRepository {

    /**
     * Each call opens a separate suspended transaction, so two dbQuery calls in one method commit
     * independently rather than sharing a transaction.
     */
    private suspend fun <T> dbQuery(block: () -> T): T = newSuspendedTransaction(Dispatchers.IO) { block() }

    /**
     * Called before any posting so nothing is written into a closed fiscal year; it throws
     * IllegalStateException rather than returning a flag.
     */
    private suspend fun checkNotLocked(date: Long) {
        if (fiscalYearRepo.isDateLocked(date)) {
            throw IllegalStateException("Exercice clôturé et verrouillé : cette opération n'est plus modifiable.")
        }
    }

    /**
     * Sorted on dateReception descending, so the most recently received item comes first.
     */
    override suspend fun getAll(): List<LegsDonation> = dbQuery {
        LegsDonationsTable.selectAll()
            .orderBy(LegsDonationsTable.dateReception, SortOrder.DESC)
            .map { it.toLegsDonation() }
    }

    /**
     * Returns null when no row matches the id.
     */
    override suspend fun getById(id: Int): LegsDonation? = dbQuery {
        LegsDonationsTable.selectAll()
            .where { LegsDonationsTable.id eq id }
            .singleOrNull()?.toLegsDonation()
    }

    /**
     * Books the reception of one item using its own valeur. For example, a LEGS_BIEN_A_CEDER of
     * 10000 debits BIENS_LEGS_A_CEDER 10000 and credits FONDS_REPORTES_LEGS 10000, so the entry
     * balances.
     */
    private suspend fun postReceptionEntry(item: LegsDonation, id: Int) {
        when (item.type) {
            LegsType.LEGS_ESPECES -> {
                // A cash legs with no virtual account posts nothing at all and raises no error.
                val accountId = item.virtualAccountId ?: return
                // A stipulation that the funds go to equity sends the credit to
                // LEGS_FONDS_PROPRES; without one, it goes to LEGS_PRODUIT.
                val pcg = if (item.avecStipulationFondsPropres)
                    PcgMapping.LEGS_FONDS_PROPRES
                else
                    PcgMapping.LEGS_PRODUIT
                // The pair sourceType "LEGS" and sourceId id is what reverseAllEntries uses to
                // find and remove this credit later.
                vaRepo.credit(
                    accountId = accountId,
                    amount = item.valeur,
                    sourceType = "LEGS",
                    sourceId = id,
                    label = "Legs — ${item.libelle}",
                    date = item.dateReception,
                    pcgAccountNumber = pcg.number,
                    pcgAccountLabel = pcg.label
                )
            }
            LegsType.LEGS_BIEN_A_CEDER -> {
                // pieceRef "LEGS:$id" is the key deleteEntriesByPieceRef matches when the item is
                // edited or deleted.
                accountingRepo.recordEntry(
                    journalCode = "OD",
                    date = item.dateReception,
                    pieceRef = "LEGS:$id",
                    label = "Réception legs (bien destiné à être cédé) — ${item.libelle}",
                    lines = listOf(
                        JournalLine(
                            accountNumber = PcgMapping.BIENS_LEGS_A_CEDER.number,
                            accountLabel = PcgMapping.BIENS_LEGS_A_CEDER.label,
                            debit = item.valeur,
                            credit = 0.0,
                            label = item.libelle
                        ),
                        JournalLine(
                            accountNumber = PcgMapping.FONDS_REPORTES_LEGS.number,
                            accountLabel = PcgMapping.FONDS_REPORTES_LEGS.label,
                            debit = 0.0,
                            credit = item.valeur,
                            label = item.libelle
                        )
                    )
                )
            }
            // This has the same balanced two-line shape as the previous branch; only the debited
            // account differs.
            LegsType.DONATION_TEMPORAIRE_USUFRUIT -> {
                accountingRepo.recordEntry(
                    journalCode = "OD",
                    date = item.dateReception,
                    pieceRef = "LEGS:$id",
                    label = "Réception donation temporaire d'usufruit — ${item.libelle}",
                    lines = listOf(
                        JournalLine(
                            accountNumber = PcgMapping.DONATIONS_TEMPORAIRES_USUFRUIT.number,
                            accountLabel = PcgMapping.DONATIONS_TEMPORAIRES_USUFRUIT.label,
                            debit = item.valeur,
                            credit = 0.0,
                            label = item.libelle
                        ),
                        JournalLine(
                            accountNumber = PcgMapping.FONDS_REPORTES_LEGS.number,
                            accountLabel = PcgMapping.FONDS_REPORTES_LEGS.label,
                            debit = 0.0,
                            credit = item.valeur,
                            label = item.libelle
                        )
                    )
                )
            }
        }
    }

    /**
     * Removes reception and cession postings from both stores, whether or not a cession ever
     * happened. The calls are harmless when no posting carries the tag.
     */
    private suspend fun reverseAllEntries(id: Int) {
        vaRepo.deleteBySource("LEGS", id)
        vaRepo.deleteBySource("LEGS_CESSION", id)
        accountingRepo.deleteEntriesByPieceRef("LEGS:$id")
        accountingRepo.deleteEntriesByPieceRef("LEGS_CESSION:$id")
    }

    /**
     * The row is inserted first because its generated id is needed for the posting tags. Cession
     * fields are forced to null, so a new item always starts not ceded.
     */
    override suspend fun insert(item: LegsDonation): Int {
        checkNotLocked(item.dateReception)
        val newId = dbQuery {
            LegsDonationsTable.insert {
                it[type] = item.type.name
                it[libelle] = item.libelle
                it[donateurTestateur] = item.donateurTestateur
                it[dateReception] = item.dateReception
                it[valeur] = item.valeur
                it[avecStipulationFondsPropres] = item.avecStipulationFondsPropres
                it[dureeUsufruitMois] = item.dureeUsufruitMois
                it[virtualAccountId] = item.virtualAccountId
                it[dateCession] = null
                it[prixCession] = null
                it[isForeignOrigin] = item.isForeignOrigin
                it[clauseInalienabilite] = item.clauseInalienabilite
                it[dureeInalienabiliteMois] = item.dureeInalienabiliteMois
                it[notes] = item.notes
                it[createdAt] = System.currentTimeMillis()
            } get LegsDonationsTable.id
        }
        // This runs after the insert transaction has committed, in separate repository calls.
        postReceptionEntry(item, newId)
        return newId
    }

    /**
     * Rewrites the row from item and reposts its reception. dateCession and prixCession are reset
     * to null and the cession postings are deleted, so an item that was ceded comes back as not
     * ceded. createdAt is left unchanged.
     */
    override suspend fun update(item: LegsDonation) {
        checkNotLocked(item.dateReception)
        // Old postings are removed before the row changes, so the reposting below reflects only
        // the new values.
        reverseAllEntries(item.id)
        dbQuery {
            // The result is discarded. The select only takes a row lock inside this transaction
            // before the update runs.
            LegsDonationsTable.selectAll()
                .where { LegsDonationsTable.id eq item.id }
                .forUpdate()
                .singleOrNull()
            LegsDonationsTable.update({ LegsDonationsTable.id eq item.id }) {
                it[type] = item.type.name
                it[libelle] = item.libelle
                it[donateurTestateur] = item.donateurTestateur
                it[dateReception] = item.dateReception
                it[valeur] = item.valeur
                it[avecStipulationFondsPropres] = item.avecStipulationFondsPropres
                it[dureeUsufruitMois] = item.dureeUsufruitMois
                it[virtualAccountId] = item.virtualAccountId
                it[dateCession] = null
                it[prixCession] = null
                it[isForeignOrigin] = item.isForeignOrigin
                it[clauseInalienabilite] = item.clauseInalienabilite
                it[dureeInalienabiliteMois] = item.dureeInalienabiliteMois
                it[notes] = item.notes
            }
        }
        postReceptionEntry(item, item.id)
    }

    /**
     * Postings are removed first and the row last.
     */
    override suspend fun delete(id: Int) {
        reverseAllEntries(id)
        dbQuery { LegsDonationsTable.deleteWhere { LegsDonationsTable.id eq id } }
    }

    /**
     * Both bounds are inclusive. The ids are gathered in one transaction, and each delete then
     * runs its own transactions and removes the postings under both tags.
     */
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val ids = dbQuery {
            LegsDonationsTable.selectAll()
                .where {
                    (LegsDonationsTable.dateReception greaterEq startMs) and
                    (LegsDonationsTable.dateReception lessEq endMs)
                }
                .map { it[LegsDonationsTable.id] }
        }
        ids.forEach { delete(it) }
    }

    /**
     * Sells a bequeathed asset. It returns silently when the id is unknown, the type is not
     * LEGS_BIEN_A_CEDER, or isCede is already true. It throws when the sale date precedes
     * reception or falls in a locked year. The lock is checked against dateCession, not
     * dateReception.
     */
    override suspend fun cederBien(
        id: Int,
        dateCession: Long,
        prixCession: Double,
        destinationAccountId: Int
    ) {
        checkNotLocked(dateCession)
        val item = getById(id) ?: return
        if (item.type != LegsType.LEGS_BIEN_A_CEDER || item.isCede) return

        // Compared in the same epoch-millisecond units as dateReception.
        if (dateCession < item.dateReception) {
            throw IllegalStateException("La date de cession ne peut pas être antérieure à la date de réception")
        }

        // Sortie du bien légué et reprise des fonds reportés, pour la valeur du bien.
        accountingRepo.recordEntry(
            journalCode = "OD",
            date = dateCession,
            pieceRef = "LEGS_CESSION:$id",
            label = "Cession legs — ${item.libelle}",
            lines = listOf(
                JournalLine(
                    accountNumber = PcgMapping.VALEUR_COMPTABLE_CESSIONS.number,
                    accountLabel = PcgMapping.VALEUR_COMPTABLE_CESSIONS.label,
                    debit = item.valeur,
                    credit = 0.0,
                    label = item.libelle
                ),
                JournalLine(
                    accountNumber = PcgMapping.BIENS_LEGS_A_CEDER.number,
                    accountLabel = PcgMapping.BIENS_LEGS_A_CEDER.label,
                    debit = 0.0,
                    credit = item.valeur,
                    label = item.libelle
                ),
                JournalLine(
                    accountNumber = PcgMapping.FONDS_REPORTES_LEGS.number,
                    accountLabel = PcgMapping.FONDS_REPORTES_LEGS.label,
                    debit = item.valeur,
                    credit = 0.0,
                    label = item.libelle
                ),
                JournalLine(
                    accountNumber = PcgMapping.UTILISATION_FONDS_REPORTES.number,
                    accountLabel = PcgMapping.UTILISATION_FONDS_REPORTES.label,
                    debit = 0.0,
                    credit = item.valeur,
                    label = item.libelle
                )
            )
        )

        // Recette réelle : le prix de cession est crédité en legs produit.
        if (prixCession > 0.01) {
            // The 0.01 threshold means a zero or near-zero price books no cash credit, while the
            // price is still stored on the row. For example, valeur 80000 and price 95000 give
            // four lines of 80000 each (debits 160000, credits 160000) plus a 95000 credit to
            // LEGS_PRODUIT in destinationAccountId.
            vaRepo.credit(
                accountId = destinationAccountId,
                amount = prixCession,
                sourceType = "LEGS_CESSION",
                sourceId = id,
                label = "Cession legs — ${item.libelle}",
                date = dateCession,
                pcgAccountNumber = PcgMapping.LEGS_PRODUIT.number,
                pcgAccountLabel = PcgMapping.LEGS_PRODUIT.label
            )
        }

        // Writing dateCession marks the item as ceded for later calls, and virtualAccountId is
        // replaced by the destination account of the sale.
        dbQuery {
            LegsDonationsTable.update({ LegsDonationsTable.id eq id }) {
                it[LegsDonationsTable.dateCession] = dateCession
                it[LegsDonationsTable.prixCession] = prixCession
                it[virtualAccountId] = destinationAccountId
            }
        }
    }

    /**
     * The bounds come from a Calendar in the default time zone: 1 January 00:00:00.000 through 31
     * December 23:59:59.999, both inclusive. It sums valeur over every type, ceded items included,
     * and returns 0.0 when no row matches.
     */
    override suspend fun sumReceivedByYear(year: Int): Double = dbQuery {
        val cal = java.util.Calendar.getInstance()
        cal.set(year, java.util.Calendar.JANUARY, 1, 0, 0, 0)
        // set(year, month, day, h, m, s) leaves the milliseconds from getInstance's current time,
        // so they are cleared explicitly here and set to 999 for the end bound.
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.set(year, java.util.Calendar.DECEMBER, 31, 23, 59, 59)
        cal.set(java.util.Calendar.MILLISECOND, 999)
        val end = cal.timeInMillis
        LegsDonationsTable
            .selectAll()
            .where {
                (LegsDonationsTable.dateReception greaterEq start) and
                (LegsDonationsTable.dateReception lessEq end)
            }
            .sumOf { it[LegsDonationsTable.valeur] }
    }

    /**
     * Uses the same calendar-year window as sumReceivedByYear, restricted to rows flagged
     * isForeignOrigin.
     */
    override suspend fun sumForeignOriginByYear(year: Int): Double = dbQuery {
        val cal = java.util.Calendar.getInstance()
        cal.set(year, java.util.Calendar.JANUARY, 1, 0, 0, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.set(year, java.util.Calendar.DECEMBER, 31, 23, 59, 59)
        cal.set(java.util.Calendar.MILLISECOND, 999)
        val end = cal.timeInMillis
        LegsDonationsTable
            .selectAll()
            .where {
                (LegsDonationsTable.dateReception greaterEq start) and
                (LegsDonationsTable.dateReception lessEq end) and
                (LegsDonationsTable.isForeignOrigin eq true)
            }
            .sumOf { it[LegsDonationsTable.valeur] }
    }

    /**
     * type is stored as the enum name on write and read back with valueOf, which throws
     * IllegalArgumentException for a stored string that matches no LegsType constant.
     */
    private fun ResultRow.toLegsDonation() = LegsDonation(
        id = this[LegsDonationsTable.id],
        type = LegsType.valueOf(this[LegsDonationsTable.type]),
        libelle = this[LegsDonationsTable.libelle],
        donateurTestateur = this[LegsDonationsTable.donateurTestateur],
        dateReception = this[LegsDonationsTable.dateReception],
        valeur = this[LegsDonationsTable.valeur],
        avecStipulationFondsPropres = this[LegsDonationsTable.avecStipulationFondsPropres],
        dureeUsufruitMois = this[LegsDonationsTable.dureeUsufruitMois],
        virtualAccountId = this[LegsDonationsTable.virtualAccountId],
        dateCession = this[LegsDonationsTable.dateCession],
        prixCession = this[LegsDonationsTable.prixCession],
        isForeignOrigin = this[LegsDonationsTable.isForeignOrigin],
        clauseInalienabilite = this[LegsDonationsTable.clauseInalienabilite],
        dureeInalienabiliteMois = this[LegsDonationsTable.dureeInalienabiliteMois],
        notes = this[LegsDonationsTable.notes],
        createdAt = this[LegsDonationsTable.createdAt]
    )
}
