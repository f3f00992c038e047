package unnamed

/** Result of a license check. */
data class LicenseCheckResult(
    val expired: Boolean,
    /** Days remaining to display in the warning. */
    val remainingDisplay: Int,
    val showWarning: Boolean
)
