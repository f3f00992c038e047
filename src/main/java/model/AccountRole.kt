/*
 * Defines three fixed account roles: ADMIN, GUEST and CUSTOM.
 */
package model

enum class AccountRole {
    ADMIN, GUEST, CUSTOM
}
