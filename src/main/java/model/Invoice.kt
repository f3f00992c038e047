package model

/**
 * Facture enregistrée dans le système.
 */
data class Invoice(
    val id: Int = 0,
    val date: Long,           // Date de la facture
    val amount: Double,       // Montant de la facture
    val label: String,        // Libellé / description
    val supplier: String? = null, // Fournisseur
    val createdAt: Long = 0   // Date de création dans le système
)
