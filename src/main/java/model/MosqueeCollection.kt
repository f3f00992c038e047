package model

/** Collecte de la mosquée.
 *  responsible = nom du responsable de la collecte
 *  validator1 / validator2 = les deux validateurs
 *  category = catégorie de la recette
 */
data class MosqueeCollection(
    val id: Int = 0,
    val eventName: String,
    val location: String? = null,
    val date: Long,
    val responsible: String? = null,
    val amountCoins: Double = 0.0,
    val amountBills: Double = 0.0,
    val amountCard: Double = 0.0,
    val category: DonationCategory = DonationCategory.GENERAL,
    val validator1: String? = null,
    val validator2: String? = null,
    val bankDepositDate: Long? = null,
    val bankDepositRef: String? = null,
    /** Lot d'import d'origine, le cas échéant */
    val importBatchId: Int? = null,
    val notes: String? = null,
    val createdAt: Long = 0
) {
    /**
     * Example: coins 12.5 + bills 40 + card 20 gives a total of 72.5.
     */
    val total: Double get() = amountCoins + amountBills + amountCard
    /**
     * Only the deposit date counts here; a reference without a date is not deposited.
     */
    val isDeposited: Boolean get() = bankDepositDate != null
    /**
     * Both validators are required, and a blank or whitespace-only name does not count.
     */
    val isValidated: Boolean get() = !validator1.isNullOrBlank() && !validator2.isNullOrBlank()
}
