package model

data class RevenuDivers(
    val id: Int = 0,
    val amount: Double,
    val category: RevenuDiversCategory = RevenuDiversCategory.AUTRE,
    val date: Long,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val bankDepositDate: Long? = null,
    val importBatchId: Int? = null,
    // Couverture de mois sur plusieurs annees, quand un encaissement
    // couvre plus d'un mois.
    //   periodeCouverteDebutMois : 1..12 (ex: 11 = novembre)
    //   periodeCouverteDureeMois : nombre de mois couverts
    // Si l'un des deux est null, produit constate d'avance = 0.
    val periodeCouverteDebutMois: Int? = null,
    val periodeCouverteDureeMois: Int? = null,
    val notes: String? = null,
    val createdAt: Long = 0
) {
    /**
     * Deposit status depends only on a deposit date being set, whatever the payment method.
     */
    val isDeposited: Boolean get() = bankDepositDate != null

    /**
     * Part de cet encaissement reportee en "produit constate d'avance" sur
     * l'annee suivante. Retourne 0 si pas de couverture multi-annee ou si la
     * couverture tombe entierement sur l'annee courante.
     */
    fun produitConstateAvance(): Double {
        val debut = periodeCouverteDebutMois ?: return 0.0
        val duree = periodeCouverteDureeMois ?: return 0.0
        // Zero or negative duration, or a start month outside 1..12, yields 0 and keeps the
        // division below from dividing by zero.
        if (duree <= 0 || debut !in 1..12) return 0.0
        // Example: start 11, duration 4 gives 2 months this year (Nov, Dec) and 2 next year, so
        // half the amount is deferred.
        val moisAnneeCourante = (13 - debut).coerceAtMost(duree)
        // Capped at 12, so months beyond next year are not deferred: start 1, duration 30 defers
        // 12/30.
        val moisAnneeSuivante = (duree - moisAnneeCourante).coerceIn(0, 12)
        if (moisAnneeSuivante <= 0) return 0.0
        return amount * moisAnneeSuivante / duree
    }
}
