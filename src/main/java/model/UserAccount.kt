package model

// ── Comptes utilisateurs ─────────────────────────────────────

data class UserAccount(
    val id: Int = 0,
    val username: String,
    val role: AccountRole,
    /** Permissions par catégorie. */
    val permissions: Map<AppCategory, CategoryPermission> = emptyMap(),
    val mustChangeCredentials: Boolean = false,
)
