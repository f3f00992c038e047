package ui.screen

import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import model.DonationCategory
import model.LineAction
import model.VirtualAccount
import model.VirtualAccountType

internal object BankImportProjection {

    /**
     * Returns the first account matching both type and key, or null if none matches.
     */
    private fun findAccount(accounts: List<VirtualAccount>, type: VirtualAccountType, categoryKey: String): Int? =
        accounts.firstOrNull { it.type == type && it.categoryKey == categoryKey }?.id

    /** The single virtual account a row's transaction would CREDIT, if any. */
    fun creditedAccountId(row: LineRowState, virtualAccounts: List<VirtualAccount>): Int? =
        when (row.action) {
            LineAction.CREATE_DONATION -> {
                val type = if (row.donationCategory == DonationCategory.PROJECT) VirtualAccountType.PROJECT else VirtualAccountType.DONATION
                // A label "summer camp" gives key "PROJECT_SUMMER_CAMP". Locale.ROOT keeps the key
                // the same on every device. A blank label falls back to the category name.
                val key = if (row.donationCategory == DonationCategory.PROJECT && row.projectLabel.isNotBlank()) {
                    "PROJECT_${row.projectLabel.uppercase(Locale.ROOT).replace(" ", "_")}"
                } else {
                    row.donationCategory.name
                }
                findAccount(virtualAccounts, type, key)
            }
            LineAction.CREATE_COTISATION -> {
                // The year comes from the transaction date in the default time zone, not from
                // today.
                val year = Calendar.getInstance().apply { timeInMillis = row.tx.date }.get(Calendar.YEAR).toString()
                findAccount(virtualAccounts, VirtualAccountType.COTISATION, "COTISATION_$year")
            }
            LineAction.CREATE_SERVICE -> findAccount(virtualAccounts, VirtualAccountType.SERVICE, "SERVICES")
            LineAction.CREATE_GOODS -> findAccount(virtualAccounts, VirtualAccountType.GOODS, "GOODS")
            LineAction.CREATE_REVENUS_DIVERS -> findAccount(virtualAccounts, VirtualAccountType.REVENUS_DIVERS, "REVENUS_DIVERS")
            LineAction.CREATE_COLLECTION -> findAccount(virtualAccounts, VirtualAccountType.COLLECTION, "COLLECTION")
            LineAction.CREATE_LOAN_IN -> findAccount(virtualAccounts, VirtualAccountType.LOAN, "LOANS")
            // A subvention tranche credits the account picked on the row itself, with no lookup by
            // key.
            LineAction.CREATE_SUBVENTION_TRANCHE -> row.virtualAccountId
            else -> null
        }

    /** Amount of a row's transaction: the typed amount if it parses, otherwise the absolute transaction amount. */
    private fun creditedAmount(row: LineRowState): Double =
        row.amountInput.toDoubleOrNull() ?: abs(row.tx.amount)

    /** (accountId, debitAmount) pairs this row would WITHDRAW from accounts, derived from its percentage allocations. */
    private fun debitAllocations(row: LineRowState): List<Pair<Int, Double>> {
        // Uses the same fallback as creditedAmount, so debits follow the typed amount when it
        // parses.
        val total = row.amountInput.toDoubleOrNull() ?: abs(row.tx.amount)
        val pairs = when (row.action) {
            LineAction.CREATE_EXPENSE -> row.expenseAllocations
            LineAction.CREATE_LOAN_OUT -> row.loanAllocations
            LineAction.CREATE_IMMOBILISATION -> row.immoAllocations
            else -> return emptyList()
        }
        // 25 percent of 200.0 debits 50.0. The percentages are not checked to sum to 100.
        return pairs.map { (accId, pct) -> accId to (pct / 100.0 * total) }
    }

    /**
     * The EFFECTIVE balance of [accountId] going into the row at [uptoIndex]:
     * the real [VirtualAccount.balance] plus the projected credits and minus the projected
     * debits of the non-ignored rows above it.
     */
    fun projectedBalance(
        accountId: Int,
        uptoIndex: Int,
        rows: List<LineRowState>,
        virtualAccounts: List<VirtualAccount>,
    ): Double {
        // An unknown account id starts from 0.0.
        val real = virtualAccounts.firstOrNull { it.id == accountId }?.balance ?: 0.0
        var projected = 0.0
        // Only rows strictly above uptoIndex count, so uptoIndex must not exceed rows.size.
        for (i in 0 until uptoIndex) {
            val row = rows[i]
            if (row.action == LineAction.IGNORE) continue
            if (creditedAccountId(row, virtualAccounts) == accountId) projected += creditedAmount(row)
            for ((accId, debitAmt) in debitAllocations(row)) {
                if (accId == accountId) projected -= debitAmt
            }
        }
        return real + projected
    }

    /**
     * Re-check every row strictly after [fromIndex]: if its allocation is no longer affordable
     * against [projectedBalance], clear its allocations and their texts.
     */
    fun clearNowInvalidSubsequentRows(fromIndex: Int, rows: List<LineRowState>, virtualAccounts: List<VirtualAccount>) {
        // Rows are checked top to bottom. A cleared row no longer debits, so later rows in the
        // same pass see its amount again.
        for (i in (fromIndex + 1) until rows.size) {
            val row = rows[i]
            if (row.action == LineAction.IGNORE) continue
            val allocations = debitAllocations(row)
            if (allocations.isEmpty()) continue
            // The 0.01 margin absorbs rounding from the percentage maths.
            val affordable = allocations.all { (accId, debitAmt) ->
                debitAmt <= projectedBalance(accId, i, rows, virtualAccounts) + 0.01
            }
            if (affordable) continue
            // Clear whichever allocation set this row uses.
            when (row.action) {
                // Texts are cleared with the allocations, so both always stay the same size.
                LineAction.CREATE_EXPENSE -> { row.expenseAllocations = emptyList(); row.expenseAllocationTexts = emptyList() }
                LineAction.CREATE_LOAN_OUT -> { row.loanAllocations = emptyList(); row.loanAllocationTexts = emptyList() }
                LineAction.CREATE_IMMOBILISATION -> { row.immoAllocations = emptyList(); row.immoAllocationTexts = emptyList() }
                else -> {}
            }
        }
    }
}
