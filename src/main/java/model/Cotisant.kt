/*
 * Immutable contributor record holding name parts, a running cotisation total and count; every
 * field has a default.
 */
package model

// === Cotisants ===

data class Cotisant(
    val id: Int = 0,
    val firstName: String = "",
    val lastName: String = "",
    val createdAt: Long = 0L,
    val totalCotisations: Double = 0.0,
    val cotisationCount: Int = 0
) {
    /**
     * trim drops the stray space when one name part is blank: firstName "A" with an empty lastName
     * gives "A", and both empty gives "".
     */
    val displayName: String get() = "$firstName $lastName".trim()
}
