/*
 * Immutable record of a single donation. Donor, pole and project names are kept beside their ids
 * so a record can be shown without looking them up. Every field except amount, date, paymentMethod
 * and category has a default, so callers must supply only those four.
 */
package model

data class Donation(
    val id: Int = 0,
    val donorId: Int? = null,              // null = don anonyme
    val donorName: String = "Anonyme",     // nom libre pour dons anonymes
    val amount: Double,
    val date: Long,
    val paymentMethod: PaymentMethod,
    val category: DonationCategory,
    val poleId: Int? = null,
    val poleName: String? = null,          // dénormalisé
    val projectId: Int? = null,            // null = don non affecté
    val projectName: String? = null,       // dénormalisé
    val isAnonymous: Boolean = false,
    val wantsFiscalReceipt: Boolean = false,
    val isForeignOrigin: Boolean = false,
    val fiscalReceiptDate: Long? = null,
    val bankDepositDate: Long? = null,
    val importBatchId: Int? = null,        // traçabilité import
    val receivedBy: String? = null,
    val notes: String? = null,
    val isRecurring: Boolean = false,
    val recurringMonths: Int? = null,
    val projectLabel: String? = null,
    val createdAt: Long = 0,
) {
    /**
     * Derived only from bankDepositDate: it is false while that date is null and true once any
     * date is set.
     */
    val isDeposited: Boolean get() = bankDepositDate != null
}
