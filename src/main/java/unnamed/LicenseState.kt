package unnamed

/**
 * Snapshot of license data for UI consumption.
 *
 * The raw license key is not part of this state.
 */
data class LicenseState(
    val activated: Boolean,
    val machineId: String,
    val showWarning: Boolean = false,
    val remainingDisplay: Int = -1,
    val expired: Boolean = false
)
