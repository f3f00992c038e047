/*
 * Back-fills payments for an existing fixed asset inside an Exposed transaction. For each
 * allocation, it inserts a payment row dated at the acquisition date, then debits that virtual
 * account using the new payment id as the reference.
 */
package repository

import accounting.PcgMapping
import db.table.ImmobilisationPaymentsTable
import model.Immobilisation
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

// ─── Migration : rétro-paiement d'une immobilisation

/**
 * Enregistre un paiement par compte alloué pour l'immobilisation [id], puis débite
 * le compte virtuel correspondant (compte fournisseurs) via [ImmobilisationRepositoryImpl.vaRepo].
 */
internal class ImmobilisationMigrationBlock(
    private val allocations: List<Pair<Int, Double>>,
    private val repository: ImmobilisationRepositoryImpl,
    private val item: Immobilisation,
    private val id: Int,
) {
        suspend operator fun invoke(transaction: Transaction) =
            run {
                // Here the second element of each pair is used directly as the payment amount, not
                // as a share to be prorated. An empty list writes nothing.
                for ((vaId, amt) in allocations) {
                    val payId =
                        ImmobilisationPaymentsTable
                            .insert {
                                it[immobilisationId] = id
                                it[virtualAccountId] = vaId
                                it[amount] = amt
                                it[date] = item.acquisitionDate
                                it[notes] = null
                                it[createdAt] = System.currentTimeMillis()
                            }[ImmobilisationPaymentsTable.id]
                    // Each debit follows its own payment insert, so payment rows and debits stay
                    // one to one.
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
    }
