/*
 * Enumerates the three kinds of legs or donation, each with a French display label.
 */
package model

enum class LegsType(val label: String) {
    LEGS_ESPECES("Legs en espèces"),
    LEGS_BIEN_A_CEDER("Legs — bien destiné à être cédé"),
    /**
     * Only this kind gets nonzero amortization from LegsDonation's amortization methods.
     */
    DONATION_TEMPORAIRE_USUFRUIT("Donation temporaire d'usufruit")
}
