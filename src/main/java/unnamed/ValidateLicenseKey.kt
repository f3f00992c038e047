/*
 * Validates and activates the entered license key against the machine ID, which is read from the
 * shared licenseState reference each time the function is invoked.
 */
package unnamed

import kotlin.jvm.internal.Ref
import license.LicenseManager

internal class ValidateLicenseKey(
    private val licenseState: Ref.ObjectRef<LicenseState>
) : suspend (String) -> Boolean {
    override suspend fun invoke(p1: String): Boolean {
        return LicenseManager.validateAndActivate(p1, licenseState.element.machineId)
    }
}
