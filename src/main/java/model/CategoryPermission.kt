/*
 * Holds separate read and write flags, and both must be supplied explicitly.
 */
package model

data class CategoryPermission(
    val canRead: Boolean,
    val canWrite: Boolean
)
