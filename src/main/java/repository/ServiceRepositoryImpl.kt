/*
 * Stores service records through Exposed and keeps a ledger in step with them. Inserting or
 * updating a record credits a SERVICE virtual account with its amount, and updating or deleting a
 * record first removes the ledger entries whose source is that record. Reads turn rows into
 * ServiceItem objects. The sum methods add up amounts over all rows, over a calendar month or
 * year, or over cash that has not yet been deposited. Bulk deletes collect the ids in one
 * transaction, then call delete for each id so that each record's ledger entries are removed too.
 */
package repository

import db.table.ServicesTable
import kotlinx.coroutines.Dispatchers
import model.PaymentMethod
import model.ServiceCategory
import model.ServiceItem
import model.VirtualAccountType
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
import java.util.Calendar

class ServiceRepositoryImpl(private val virtualAccountRepo: VirtualAccountRepository) : ServiceRepository {

    /**
     * Runs a non-suspending block in a new suspended transaction on the IO dispatcher, so each
     * call through this helper commits on its own.
     */
    private suspend fun <T> dbQuery(block: () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    override suspend fun getAll(): List<ServiceItem> = dbQuery {
        ServicesTable.selectAll().orderBy(ServicesTable.serviceDate, SortOrder.DESC).map { it.toService() }
    }

    /**
     * The row insert and the ledger credit share one transaction, so an exception from the credit
     * rolls back the inserted row. The function returns the generated id.
     */
    override suspend fun insert(service: ServiceItem): Int = newSuspendedTransaction(Dispatchers.IO) {
        val id = ServicesTable.insert {
            it[ServicesTable.clientName]       = service.clientName
            it[ServicesTable.clientFirstName]  = service.clientFirstName
            it[ServicesTable.description]      = service.description
            it[ServicesTable.amount]           = service.amount
            it[ServicesTable.serviceDate]      = service.serviceDate
            it[ServicesTable.paymentMethod]    = service.paymentMethod.name
            it[ServicesTable.category]         = service.category.name
            it[ServicesTable.bankDepositDate]  = service.bankDepositDate
            it[ServicesTable.importBatchId]    = service.importBatchId
            it[ServicesTable.notes]            = service.notes
            it[ServicesTable.createdAt]        = System.currentTimeMillis()
        }[ServicesTable.id]

        val account = virtualAccountRepo.getOrCreate(VirtualAccountType.SERVICE, "SERVICES", "Prestations de services")
        // Storing the new row id as sourceId is what lets update and delete find this credit again
        // through deleteBySource.
        virtualAccountRepo.credit(
            accountId = account.id, amount = service.amount,
            sourceType = "SERVICE", sourceId = id,
            label = "${service.category.label} — ${service.clientName}",
            date = service.serviceDate
        )
        id
    }

    override suspend fun update(service: ServiceItem) {
        newSuspendedTransaction(Dispatchers.IO) {
            // Deleting the old credit and then crediting the new amount leaves one ledger entry
            // for the record. For example, if the amount changes from 100 to 150, the credit of
            // 100 is removed and a credit of 150 is written.
            virtualAccountRepo.deleteBySource("SERVICE", service.id)
            // lock the row before updating it
            ServicesTable.selectAll().where { ServicesTable.id eq service.id }.forUpdate().singleOrNull()
            // importBatchId and createdAt are not set here, so they keep the values written at
            // insert.
            ServicesTable.update({ ServicesTable.id eq service.id }) {
                it[ServicesTable.clientName]       = service.clientName
                it[ServicesTable.clientFirstName]  = service.clientFirstName
                it[ServicesTable.description]      = service.description
                it[ServicesTable.amount]           = service.amount
                it[ServicesTable.serviceDate]      = service.serviceDate
                it[ServicesTable.paymentMethod]    = service.paymentMethod.name
                it[ServicesTable.category]         = service.category.name
                it[ServicesTable.bankDepositDate]  = service.bankDepositDate
                it[ServicesTable.notes]            = service.notes
            }
            val account = virtualAccountRepo.getOrCreate(VirtualAccountType.SERVICE, "SERVICES", "Prestations de services")
            virtualAccountRepo.credit(
                accountId = account.id, amount = service.amount,
                sourceType = "SERVICE", sourceId = service.id,
                label = "${service.category.label} — ${service.clientName}",
                date = service.serviceDate
            )
        }
    }

    override suspend fun delete(id: Int) {
        newSuspendedTransaction(Dispatchers.IO) {
            // The ledger entries and the row are removed in the same transaction.
            virtualAccountRepo.deleteBySource("SERVICE", id)
            // lock the row before deleting it
            ServicesTable.selectAll().where { ServicesTable.id eq id }.forUpdate().singleOrNull()
            ServicesTable.deleteWhere { ServicesTable.id eq id }
        }
    }

    override suspend fun sumTotal(): Double = dbQuery {
        // SUM gives null when no rows exist, and the elvis operator turns that into 0.0.
        ServicesTable.select(ServicesTable.amount.sum()).singleOrNull()?.get(ServicesTable.amount.sum()) ?: 0.0
    }

    /**
     * The bounds are inclusive on both ends and come from monthRange, so they follow the default
     * time zone.
     */
    override suspend fun sumByMonth(year: Int, month: Int): Double = dbQuery {
        val (start, end) = monthRange(year, month)
        ServicesTable.select(ServicesTable.amount.sum())
            .where { (ServicesTable.serviceDate greaterEq start) and (ServicesTable.serviceDate lessEq end) }
            .singleOrNull()?.get(ServicesTable.amount.sum()) ?: 0.0
    }

    override suspend fun sumByYear(year: Int): Double = dbQuery {
        val (start, end) = yearRange(year)
        ServicesTable.select(ServicesTable.amount.sum())
            .where { (ServicesTable.serviceDate greaterEq start) and (ServicesTable.serviceDate lessEq end) }
            .singleOrNull()?.get(ServicesTable.amount.sum()) ?: 0.0
    }

    /**
     * month is 1-based, while Calendar months are 0-based, hence month - 1. For month = 4,
     * Calendar month 3 is used, and getActualMaximum returns 30 because it is read after the first
     * set has placed the calendar in that month. The end is therefore day 30 at 23:59:59.999.
     */
    private fun monthRange(year: Int, month: Int): Pair<Long, Long> {
        val cal = Calendar.getInstance()
        cal.set(year, month - 1, 1, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.set(year, month - 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return start to cal.timeInMillis
    }

    /**
     * Computes the same inclusive bounds as monthRange, but from the first instant of January to
     * the last millisecond of December 31, in the default time zone.
     */
    private fun yearRange(year: Int): Pair<Long, Long> {
        val cal = Calendar.getInstance()
        cal.set(year, 0, 1, 0, 0, 0); cal.set(Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.set(year, 11, 31, 23, 59, 59); cal.set(Calendar.MILLISECOND, 999)
        return start to cal.timeInMillis
    }

    /**
     * Only bankDepositDate changes. The amount is untouched, so the ledger is not touched either.
     */
    override suspend fun markDeposited(id: Int, depositDate: Long) {
        dbQuery {
            // lock the row before updating it
            ServicesTable.selectAll().where { ServicesTable.id eq id }.forUpdate().singleOrNull()
            ServicesTable.update({ ServicesTable.id eq id }) { it[ServicesTable.bankDepositDate] = depositDate }
        }
    }

    /**
     * Cash rows still waiting for a bank deposit are those with payment method CASH and a null
     * bankDepositDate.
     */
    override suspend fun sumCashToDeposit(): Double = dbQuery {
        ServicesTable.select(ServicesTable.amount.sum())
            .where { (ServicesTable.paymentMethod eq PaymentMethod.CASH.name) and ServicesTable.bankDepositDate.isNull() }
            .singleOrNull()?.get(ServicesTable.amount.sum()) ?: 0.0
    }

    override suspend fun deleteByBatch(batchId: Int) {
        // The ids are read in their own transaction, and each delete then commits separately. If
        // one delete fails partway through, the deletions before it stay committed.
        val ids = dbQuery { ServicesTable.selectAll().where { ServicesTable.importBatchId eq batchId }.map { it[ServicesTable.id] } }
        ids.forEach { delete(it) }
    }

    /**
     * The range 0 to Long.MAX_VALUE matches every row with a non-negative serviceDate.
     */
    override suspend fun deleteAll() = deleteByDateRange(0, Long.MAX_VALUE)
    override suspend fun deleteByDateRange(startMs: Long, endMs: Long) {
        val ids = dbQuery {
            ServicesTable.selectAll()
                .where { (ServicesTable.serviceDate greaterEq startMs) and (ServicesTable.serviceDate lessEq endMs) }
                .map { it[ServicesTable.id] }
        }
        ids.forEach { delete(it) }
    }

    /**
     * A stored enum name that no longer matches a constant falls back to CASH or OTHER instead of
     * throwing, so such rows can still be read.
     */
    private fun ResultRow.toService() = ServiceItem(
        id             = this[ServicesTable.id],
        clientName     = this[ServicesTable.clientName],
        clientFirstName= this[ServicesTable.clientFirstName],
        description    = this[ServicesTable.description],
        amount         = this[ServicesTable.amount],
        serviceDate    = this[ServicesTable.serviceDate],
        paymentMethod  = runCatching { PaymentMethod.valueOf(this[ServicesTable.paymentMethod]) }.getOrDefault(PaymentMethod.CASH),
        category       = runCatching { ServiceCategory.valueOf(this[ServicesTable.category]) }.getOrDefault(ServiceCategory.OTHER),
        bankDepositDate= this[ServicesTable.bankDepositDate],
        importBatchId  = this[ServicesTable.importBatchId],
        notes          = this[ServicesTable.notes],
        createdAt      = this[ServicesTable.createdAt]
    )
}
