/*
 * Holds a session's token, user, role and per-category permissions, and answers read and write
 * checks: ADMIN passes everything, CUSTOM consults its map, and GUEST may read every category
 * except IMPORT_EXCEL but never write.
 */
package model

data class UserSession(
    val token       : String,
    val username    : String,
    val role        : AccountRole,
    val permissions : Map<AppCategory, CategoryPermission>,
    val dbSecret    : String? = null
) {
    fun canRead(cat: AppCategory): Boolean = when (role) {
        AccountRole.ADMIN  -> true
        // A category missing from the permissions map is denied.
        AccountRole.CUSTOM -> permissions[cat]?.canRead ?: false
        AccountRole.GUEST  -> cat != AppCategory.IMPORT_EXCEL  // GUEST : tout en lecture sauf import
    }
    fun canWrite(cat: AppCategory): Boolean = when (role) {
        AccountRole.ADMIN  -> true
        AccountRole.CUSTOM -> permissions[cat]?.canWrite ?: false
        AccountRole.GUEST  -> false  // GUEST : aucune écriture
    }
}
