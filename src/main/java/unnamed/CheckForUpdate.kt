/*
 * Runs an update check against a version string fixed in the code and maps the checker's result
 * onto UpdateCheckOutcome.
 */
package unnamed

import update.UpdateCheckResult
import update.UpdateChecker

internal class CheckForUpdate : suspend () -> UpdateCheckOutcome {
    override suspend fun invoke(): UpdateCheckOutcome {
        val result = UpdateChecker.checkForUpdate("1.0.15")
                        // The when covers all three checker results, and only the latest version
                        // and the download URL are copied into UpdateInfo.
                        return when (result) {
                            is UpdateCheckResult.Available -> UpdateCheckOutcome.Available(
                                UpdateInfo(result.info.latestVersion, result.info.downloadUrl)
                            )
                            UpdateCheckResult.UpToDate -> UpdateCheckOutcome.UpToDate
                            UpdateCheckResult.CheckFailed -> UpdateCheckOutcome.CheckFailed
                        }
    }
}
