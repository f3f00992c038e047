/*
 * Top-level permission shortcuts that delegate to SessionManager, so each check returns true when
 * no session is set.
 */
@file:JvmName("SessionManagerKt")

package auth

import model.AccountRole
import model.AppCategory

// ── Top-level helpers ────────────────────────────────────────────────────────

/** Top-level shortcut used throughout UI code. */
fun canWrite(cat: AppCategory): Boolean = SessionManager.canWrite(cat)
fun canRead(cat: AppCategory): Boolean = SessionManager.canRead(cat)
/**
 * Excel import requires write permission, while every other screen requires only read permission.
 */
fun canAccessScreen(cat: AppCategory): Boolean =
    if (cat == AppCategory.IMPORT_EXCEL) canWrite(cat) else canRead(cat)

/** Only an admin session (or no session at all) may open the admin screen. */
fun isAdminSession(): Boolean =
    SessionManager.currentSession?.let { it.role == AccountRole.ADMIN } ?: true
