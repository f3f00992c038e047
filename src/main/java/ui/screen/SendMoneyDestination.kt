package ui.screen

/**
 * A send-money destination: either a cash account or another account.
 */
internal data class SendMoneyDestination(
    /** Account id of the destination; null if it has none */
    val accountId  : Int?,
    val isCashAccount: Boolean,
    /** Human-readable label of the destination */
    val label      : String,
    /** Maximum transferable amount */
    val cap        : Double
)
