/*
 * Manages bank account rows and ties each one to a class-5 chart-of-accounts entry through the
 * accounting repository, which is called after the bank row is written. It computes an account's
 * real balance as opening balance plus ledger balance minus cash and check receipts not yet
 * deposited. Those receipts are read from six income tables. Each one is credited to the account
 * named by the first debit line of its accounting piece "TYPE:id". The first inserted account is
 * made default, setDefault clears the flag everywhere before setting it, and deleting the default
 * hands it to another account.
 */
package repository

import db.table.BankAccountsTable
import db.table.CollectionsTable
import db.table.CotisationsTable
import db.table.DonationsTable
import db.table.GoodsSalesTable
import db.table.RevenusDiversTable
import db.table.ServicesTable

import kotlinx.coroutines.Dispatchers

import model.BankAccount

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

/**
 * Payment methods that count as physical means of payment to deposit.
 */
private val UNDEPOSITABLE_METHODS = listOf(
    "CASH",
    "CHECK"
)

class BankAccountRepositoryImpl(
    private val accountingRepo: AccountingRepository,
) : BankAccountRepository {

    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getAll(): List<BankAccount> = dbQuery {
        BankAccountsTable.selectAll().orderBy(BankAccountsTable.pcgNumber).map { it.toBankAccount() }
    }

    override suspend fun getById(id: Int): BankAccount? = dbQuery {
        BankAccountsTable.selectAll().where { BankAccountsTable.id eq id }.singleOrNull()?.toBankAccount()
    }

    override suspend fun getDefault(): BankAccount? = dbQuery {
        // Returns null when no account, or more than one account, is flagged as default.
        BankAccountsTable.selectAll().where { BankAccountsTable.isDefault eq true }.singleOrNull()?.toBankAccount()
    }

    override suspend fun insert(item: BankAccount): Int {
        val (pcgNumber, id) = dbQuery {
            // All rows are read with forUpdate, so the number choice and the insert happen in one
            // transaction. A number that is not an integer counts as 512000, which never blocks a
            // candidate.
            val existing = BankAccountsTable.selectAll().forUpdate().map { row ->
                row[BankAccountsTable.pcgNumber].toIntOrNull() ?: 512000
            }
            // The first free number from 512001 upward is taken, and item.pcgNumber is ignored.
            // With 512001 and 512002 in use, the new account gets 512003; with only 512002 in use,
            // it gets 512001.
            var next = 512001
            while (existing.contains(next)) next++
            val pcg = next.toString()
            val newId = BankAccountsTable.insert {
                it[BankAccountsTable.name] = item.name
                it[BankAccountsTable.pcgNumber] = pcg
                // The account becomes default only when the table was empty.
                it[BankAccountsTable.isDefault] = existing.isEmpty()
                it[BankAccountsTable.notes] = item.notes
                it[BankAccountsTable.openingBalance] = item.openingBalance
                it[BankAccountsTable.openingBalanceDate] = item.openingBalanceDate
                it[BankAccountsTable.createdAt] = System.currentTimeMillis()
            }[BankAccountsTable.id]
            pcg to newId
        }
        // Ensure a matching class-5 chart-of-accounts entry exists
        accountingRepo.getOrCreateAccount(pcgNumber, item.name, 5)
        return id
    }

    override suspend fun update(item: BankAccount) {
        // Keep the existing PCG account number when it is already referenced by
        // accounting lines or collides with another account.
        val current = getById(item.id) ?: return
        // A missing id returned early above. The two lookups below only run when the number
        // changed, because && short-circuits.
        val pcgChanged = item.pcgNumber != current.pcgNumber
        val hasLines = pcgChanged &&
            accountingRepo.getLinesByAccountNumber(current.pcgNumber).isNotEmpty()
        val collides = pcgChanged && getAll().any { it.id != item.id && it.pcgNumber == item.pcgNumber }
        // Example: moving 512001 to 512005 keeps 512001 if any accounting line uses 512001 or
        // another account already holds 512005. Name, notes and opening fields are still saved in
        // either case.
        val newPcg = if (pcgChanged && (hasLines || collides)) current.pcgNumber else item.pcgNumber
        dbQuery {
            BankAccountsTable.update({ BankAccountsTable.id eq item.id }) {
                it[BankAccountsTable.name] = item.name
                it[BankAccountsTable.notes] = item.notes
                it[BankAccountsTable.openingBalance] = item.openingBalance
                it[BankAccountsTable.openingBalanceDate] = item.openingBalanceDate
                it[BankAccountsTable.pcgNumber] = newPcg
            }
        }
        // Runs after the update so the chart entry exists for the number actually stored.
        accountingRepo.getOrCreateAccount(newPcg, item.name, 5)
    }

    override suspend fun delete(id: Int) {
        // The flag is read before the row disappears; an unknown id reads as not default, and the
        // delete then does nothing.
        val wasDefault = getById(id)?.isDefault ?: false
        dbQuery { BankAccountsTable.deleteWhere { BankAccountsTable.id eq id } }
        // getAll orders by pcgNumber, so the lowest remaining number becomes default; with no
        // accounts left, nothing is set.
        if (wasDefault) {
            // Promote the first remaining account to default
            getAll().firstOrNull()?.let { setDefault(it.id) }
        }
    }

    override suspend fun setDefault(id: Int) {
        dbQuery {
            // Clearing every flag before setting one, inside one transaction, leaves at most one
            // default; an unknown id leaves none.
            BankAccountsTable.update({ BankAccountsTable.isDefault eq true }) {
                it[BankAccountsTable.isDefault] = false
            }
            BankAccountsTable.update({ BankAccountsTable.id eq id }) {
                it[BankAccountsTable.isDefault] = true
            }
        }
    }

    override suspend fun markStatementImported(
        accountId: Int,
        month: String,
        endingBalance: Double,
        cutoffDate: Long,
    ) {
        dbQuery {
            // Highest cutoff owns the reference — never move it backward to an earlier statement.
            val row = BankAccountsTable.selectAll().where { BankAccountsTable.id eq accountId }.singleOrNull()
            val existing = row?.get(BankAccountsTable.lastStatementCutoffDate)
            // Only a strictly earlier cutoff is skipped, so re-importing with the same cutoff
            // overwrites the month and balance. A missing account reads as null, and the update
            // then matches no row.
            if (existing != null && cutoffDate < existing) return@dbQuery
            BankAccountsTable.update({ BankAccountsTable.id eq accountId }) {
                it[lastStatementImportMonth] = month
                it[lastStatementEndingBalance] = endingBalance
                it[lastStatementCutoffDate] = cutoffDate
            }
        }
    }

    override suspend fun clearStatementImport(accountId: Int) {
        dbQuery {
            BankAccountsTable.update({ BankAccountsTable.id eq accountId }) {
                it[lastStatementImportMonth] = null
                it[lastStatementEndingBalance] = null
                it[lastStatementCutoffDate] = null
            }
        }
    }

    override suspend fun computeRealBalance(bankAccount: BankAccount, asOfDate: Long?): Double {
        val ledger = accountingRepo.getAccountBalance(bankAccount.pcgNumber, asOfDate)
        val undeposited = undepositedByAccount(asOfDate)[bankAccount.pcgNumber] ?: 0.0
        // Example: an opening balance of 1000.0, a ledger balance of 250.0 and 80.0 of cash still
        // undeposited for this account's number give 1170.0.
        return bankAccount.openingBalance + ledger - undeposited
    }

    // Passes no date, so it counts rows that have no deposit date, across all accounts. Rows whose
    // piece has no debit line are left out, because undepositedByAccount drops them.
    override suspend fun computeUndepositedTotal(): Double =
        undepositedByAccount().values.sum()

    // A row counts as undeposited until its deposit date passes asOfDate; without asOfDate, until it has one.
    private fun SqlExpressionBuilder.undepositedAsOf(dateCol: Column<Long>, depositCol: Column<Long?>, asOfDate: Long?): Op<Boolean> =
        if (asOfDate == null) depositCol.isNull()
        else (dateCol lessEq asOfDate) and (depositCol.isNull() or (depositCol greater asOfDate))

    // Each income source contributes its own amount column: goods sales use totalAmount, collections sum coins and bills.
    private suspend fun undepositedRows(asOfDate: Long? = null): List<Triple<String, Int, Double>> = dbQuery {
        // The tags DONATION, COTISATION, SERVICE, GOODS_SALE, REVENU_DIVERS and COLLECTION are
        // joined with the row id to form the piece reference looked up later. They must match the
        // references carried by the accounting lines.
        val donations = DonationsTable.selectAll().where {
            (DonationsTable.paymentMethod inList UNDEPOSITABLE_METHODS) and
                // With asOfDate T, a cash donation dated on or before T counts while its deposit
                // date is empty or after T. It stops counting once it is deposited on or before T.
                undepositedAsOf(DonationsTable.date, DonationsTable.bankDepositDate, asOfDate)
        }.map { Triple("DONATION", it[DonationsTable.id], it[DonationsTable.amount]) }
        val cotisations = CotisationsTable.selectAll().where {
            (CotisationsTable.paymentMethod inList UNDEPOSITABLE_METHODS) and
                undepositedAsOf(CotisationsTable.date, CotisationsTable.bankDepositDate, asOfDate)
        }.map { Triple("COTISATION", it[CotisationsTable.id], it[CotisationsTable.amount]) }
        val services = ServicesTable.selectAll().where {
            (ServicesTable.paymentMethod inList UNDEPOSITABLE_METHODS) and
                // Services are compared with asOfDate by serviceDate rather than by a date column.
                undepositedAsOf(ServicesTable.serviceDate, ServicesTable.bankDepositDate, asOfDate)
        }.map { Triple("SERVICE", it[ServicesTable.id], it[ServicesTable.amount]) }
        val goods = GoodsSalesTable.selectAll().where {
            (GoodsSalesTable.paymentMethod inList UNDEPOSITABLE_METHODS) and
                undepositedAsOf(GoodsSalesTable.date, GoodsSalesTable.bankDepositDate, asOfDate)
        }.map { Triple("GOODS_SALE", it[GoodsSalesTable.id], it[GoodsSalesTable.totalAmount]) }
        val revenusDivers = RevenusDiversTable.selectAll().where {
            (RevenusDiversTable.paymentMethod inList UNDEPOSITABLE_METHODS) and
                undepositedAsOf(RevenusDiversTable.date, RevenusDiversTable.bankDepositDate, asOfDate)
        }.map { Triple("REVENU_DIVERS", it[RevenusDiversTable.id], it[RevenusDiversTable.amount]) }
        // Collections are not filtered by payment method.
        val collections = CollectionsTable.selectAll().where {
            undepositedAsOf(CollectionsTable.date, CollectionsTable.bankDepositDate, asOfDate)
        }.map {
            Triple(
                "COLLECTION", it[CollectionsTable.id],
                it[CollectionsTable.amountCoins].toDouble() + it[CollectionsTable.amountBills].toDouble(),
            )
        }
        donations + cotisations + services + goods + revenusDivers + collections
    }

    private suspend fun undepositedByAccount(asOfDate: Long? = null): Map<String, Double> {
        val totals = mutableMapOf<String, Double>()
        // Example: an undeposited DONATION 12 of 50.0, whose piece "DONATION:12" has its first
        // debit line on 512001, adds 50.0 to the 512001 total. A row whose piece has no line with
        // a positive debit adds nothing. One accounting lookup is made for each row.
        undepositedRows(asOfDate).forEach { (sourceType, id, amount) ->
            val lines = accountingRepo.getLinesByPieceRef("$sourceType:$id")
            lines.firstOrNull { it.debit > 0.0 }?.accountNumber?.let { acc ->
                totals[acc] = (totals[acc] ?: 0.0) + amount
            }
        }
        return totals
    }

    private fun ResultRow.toBankAccount() = BankAccount(
        id = this[BankAccountsTable.id],
        name = this[BankAccountsTable.name],
        pcgNumber = this[BankAccountsTable.pcgNumber],
        isDefault = this[BankAccountsTable.isDefault],
        notes = this[BankAccountsTable.notes],
        openingBalance = this[BankAccountsTable.openingBalance],
        openingBalanceDate = this[BankAccountsTable.openingBalanceDate],
        lastStatementImportMonth = this[BankAccountsTable.lastStatementImportMonth],
        lastStatementEndingBalance = this[BankAccountsTable.lastStatementEndingBalance],
        lastStatementCutoffDate = this[BankAccountsTable.lastStatementCutoffDate],
        createdAt = this[BankAccountsTable.createdAt],
    )
}
