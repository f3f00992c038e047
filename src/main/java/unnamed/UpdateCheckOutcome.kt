/*
 * Three results of an update check; only Available carries data.
 */
package unnamed

sealed class UpdateCheckOutcome {
    data class Available(val info: UpdateInfo) : UpdateCheckOutcome()
    data object UpToDate : UpdateCheckOutcome()
    data object CheckFailed : UpdateCheckOutcome()
}
