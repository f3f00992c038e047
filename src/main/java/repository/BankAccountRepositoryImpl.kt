package repository

/**
 * Payment methods that count as physical means of payment to deposit.
 */
private val UNDEPOSITABLE_METHODS = listOf(
    "CASH",
    "CHECK"
)
