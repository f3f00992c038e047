package model

// Compte virtuel ; id=0 par défaut.
data class VirtualAccount(
    val id         : Int              = 0,
    val name       : String,
    val type       : VirtualAccountType,
    val categoryKey: String,
    val balance    : Double           = 0.0,       // solde courant
    val createdAt  : Long             = 0L
)
