/*
 * Pairs a text label with one SignatureStampType value.
 */
package ui.component

import model.SignatureStampType

data class SignatureSlot(
    val label: String,
    val type: SignatureStampType,
)
