/*
 * Creates a fixed asset inside an Exposed transaction and returns its generated id. The invoke
 * operator works in a fixed order: it inserts the main row, stores one allocation row per account
 * with the amount split by share, posts the engagement entry through the repository, and, when
 * paidNow is set, records a payment row and a matching virtual account debit for each allocation.
 * The allocation and payment rows reference the new id, so the main insert must come first.
 */
package repository

import accounting.PcgMapping
import db.table.ImmobilisationAllocationsTable
import db.table.ImmobilisationPaymentsTable
import db.table.ImmobilisationsTable
import model.Immobilisation
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

/**
 * Each allocation pairs a virtual account id with a share weight. Shares are divided by their sum,
 * so they need not add up to 100.
 */
internal class ImmobilisationInsertBlock(
    private val allocations: List<Pair<Int, Double>>,
    private val repository: ImmobilisationRepositoryImpl,
    private val item: Immobilisation,
    private val paidNow: Boolean,
) {
        suspend operator fun invoke(transaction: Transaction): Int =
            run {
                // singleOrNull gives the account id only when there is exactly one allocation.
                // With none or several, the single-account column stays null and the allocation
                // table holds the split.
                val legacyAccountId = allocations.singleOrNull()?.first
                val newId =
                    ImmobilisationsTable
                        .insert { statement ->
                            statement[label] = item.label
                            statement[amount] = item.amount
                            statement[acquisitionDate] = item.acquisitionDate
                            statement[dureeAnnees] = item.dureeAnnees
                            statement[virtualAccountId] = legacyAccountId
                            statement[notes] = item.notes
                            statement[importBatchId] = item.importBatchId
                            statement[createdAt] = System.currentTimeMillis()
                        }[ImmobilisationsTable.id]

                // 2) Stocker les allocations multi-comptes
                if (allocations.isNotEmpty()) {
                    val totalPct = allocations.sumOf { it.second }
                    for ((vaId, pct) in allocations) {
                        // For example, an amount of 1000 with shares 60 and 40 gives 600 and 400,
                        // and shares 1 and 1 give 500 each.
                        val amt = item.amount * pct / totalPct
                        ImmobilisationAllocationsTable.insert {
                            it[immobilisationId] = newId
                            it[virtualAccountId] = vaId
                            it[percent] = pct
                            it[amount] = amt
                        }
                    }
                }

                // 3) Générer l'écriture comptable d'engagement (TOUJOURS)
                repository.postEngagementEntry(item, newId)

                // 4) Débiter les comptes virtuels si paiement immédiat (OPTIONNEL)
                if (paidNow && allocations.isNotEmpty()) {
                    // This repeats the split from step 2, so each payment equals the amount stored
                    // for its allocation.
                    val totalPct = allocations.sumOf { it.second }
                    for ((vaId, pct) in allocations) {
                        val amt = item.amount * pct / totalPct
                        val payId =
                            ImmobilisationPaymentsTable
                                .insert {
                                    it[immobilisationId] = newId
                                    it[virtualAccountId] = vaId
                                    it[amount] = amt
                                    it[date] = item.acquisitionDate
                                    it[notes] = null
                                    it[createdAt] = System.currentTimeMillis()
                                }[ImmobilisationPaymentsTable.id]
                        // The debit points at the payment row just inserted, so the payment id
                        // must be fetched before debiting.
                        repository.vaRepo.debit(
                            accountId = vaId,
                            amount = amt,
                            referenceType = "IMMOBILISATION_PAYMENT",
                            referenceId = payId,
                            description = "Acquisition — ${item.label}",
                            date = item.acquisitionDate,
                            pcgAccount = PcgMapping.FOURNISSEURS.number,
                            pcgLabel = PcgMapping.FOURNISSEURS.label,
                        )
                    }
                }
                // The new id is returned whether or not a payment was recorded.
                newId
            }
    }
