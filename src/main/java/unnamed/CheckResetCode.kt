/*
 * Verifies a reset code against the machine id in the current licence state.
 */
package unnamed

import auth.LocalAuthManager
import kotlin.jvm.internal.Ref

fun checkResetCode(licenseState: Ref.ObjectRef<LicenseState>, code: String) =
    LocalAuthManager.verifyResetCode(licenseState.element.machineId, code)
