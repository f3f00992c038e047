/*
 * Runs the re-enable callback, bumps the session version only on success, and returns the
 * callback's result.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal suspend fun reenableLocalAuth(
    onLocalAuthReenable: suspend () -> Boolean,
    sessionVersion: MutableState<Int>
): Boolean {
    val success = onLocalAuthReenable()
    if (success) {
        sessionVersion.value = (sessionVersion.value) + 1
    }
    return success
}
