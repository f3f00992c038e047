/*
 * Holds one donor record with a default for every field, and derives two display values from it: a
 * readable name and short initials used when the record is shown.
 */
package model

data class Donor(
    val id: Int = 0,
    val firstName: String = "",
    val lastName: String = "",
    val company: String? = null,
    val isLegalEntity: Boolean = false,
    val siren: String? = null,
    val legalForm: String? = null,
    val address: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val donorType: DonorType = DonorType.OCCASIONAL,
    val notes: String? = null,
    val wantsFiscalReceipt: Boolean = false,
    val importBatchId: Int? = null,
    val createdAt: Long = 0L,
    val totalDonated: Double = 0.0,
    val donationCount: Int = 0,
) {
    /**
     * Anonymous donors get a fixed label even when names are stored; otherwise names win over
     * company, so blank names with company "ab" give "ab".
     */
    val displayName: String get() = when {
        donorType == DonorType.ANONYMOUS -> "Donateur anonyme"
        firstName.isBlank() && lastName.isBlank() -> if (!company.isNullOrBlank()) company else "Inconnu"
        else -> "$firstName $lastName".trim()
    }
    /**
     * Gives two letters when both names are set and one when only firstName is set, so "anna"
     * alone gives "A".
     */
    val initials: String get() = when {
        donorType == DonorType.ANONYMOUS -> "AN"
        firstName.isNotBlank() && lastName.isNotBlank() ->
            "${firstName.first().uppercaseChar()}${lastName.first().uppercaseChar()}"
        firstName.isNotBlank() -> "${firstName.first().uppercaseChar()}"
        // Reached only when firstName is blank, so a one-character company yields a single letter.
        !company.isNullOrBlank() -> company.take(2).uppercase()
        else -> "??"
    }
}
