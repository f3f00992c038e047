package model

/** Alert types shown in the global banner. */
val GLOBAL_BANNER_ALERT_TYPES = setOf(
    AlertType.BANK_STATEMENT_REMINDER,
    AlertType.CAC_THRESHOLD_DONATIONS,
    AlertType.CAC_THRESHOLD_FOREIGN,
    AlertType.FOREIGN_DONATIONS_THRESHOLD
)

// ==================== DASHBOARD ====================
data class DashboardStats(
    val totalDonationsThisMonth: Double = 0.0,
    val totalCollectionsThisMonth: Double = 0.0,
    val totalCashRegistersBalance: Double = 0.0,
    val totalCotisationsThisYear: Double = 0.0,
    val totalServicesTotal: Double = 0.0,
    val totalGoodsTotal: Double = 0.0,
    val totalRevenusDivers: Double = 0.0,
    val totalDonationsThisYear: Double = 0.0,
    val totalCollectionsThisYear: Double = 0.0,
    val totalServicesThisMonth: Double = 0.0,
    val totalGoodsThisMonth: Double = 0.0,
    val totalRevenusDiversThisMonth: Double = 0.0,
    val totalExpensesThisMonth: Double = 0.0,

    // Prêts
    val totalLoansOut: Double = 0.0,
    val totalLoansIn: Double = 0.0,

    val totalVirtualAccountsBalance: Double = 0.0,

    // En attente de versement
    val cashToDeposit: Double = 0.0,
    val collectionsToDeposit: Double = 0.0,
    val cotisationsToDeposit: Double = 0.0,
    val servicesToDeposit: Double = 0.0,
    val goodsToDeposit: Double = 0.0,
    val revenusDiversToDeposit: Double = 0.0,

    val pendingFiscalReceipts: Int = 0,
    val overduePledges: Int = 0,
    val overdueLoans: Int = 0,
    val loansAttestationMissing: Int = 0,

    // Promesses
    val totalPledgesHonoredThisMonth: Double = 0.0,
    val totalPledgesHonoredTotal: Double = 0.0,
    val pendingPledgesAmount: Double = 0.0,

    val totalForeignDonationsThisYear: Double = 0.0,
    val totalDonationsWithFiscalReceiptThisYear: Double = 0.0,
    val totalGenerositePubliqueThisYear: Double = 0.0,
    val alerts: List<Alert> = emptyList()
) {
    // Trésorerie = solde des comptes virtuels
    val totalTreasury: Double
        get() = totalVirtualAccountsBalance
}
