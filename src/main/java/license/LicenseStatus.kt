/*
 * Carries one license check result; remainingDisplay truncates remaining milliseconds to whole
 * seconds in test mode, otherwise to whole days.
 */
package license

data class LicenseStatus(
    val valid: Boolean,
    val remainingMs: Long = 0L,
    val showWarning: Boolean = false,
    val expired: Boolean = false
) {
    val remainingDisplay: Int
        get() = if (LicenseConfig.TEST_MODE) (remainingMs / 1000).toInt()
        else (remainingMs / 86400000).toInt()
}
