/*
 * Lists the donation categories, each pairing a French display label with an isAffected flag;
 * values() and ordinal follow the declaration order below.
 */
package model

enum class DonationCategory(
    val label: String,
    val isAffected: Boolean,
) {
    GENERAL("Don général", false),
    MOSQUE_MANAGEMENT("Gestion mosquée", false),
    SERVICES("Services aux fidèles", false),
    TEACHING("Enseignement religieux", false),
    ZAKAT_MAL("Zakat el Mal", false),
    ZAKAT_FITR("Zakat el Fitr / Fitra", false),
    FIDYA("Fidya", false),
    KAFFARA("Kaffara", false),
    /**
     * The only entry with isAffected set to true; every other category reports false.
     */
    PROJECT("Don affecté à un projet", true),
    IN_KIND("Don en nature", false),
    PARTNERSHIP("Relations partenaires", false),
    INFORMATION("Information et formations", false),
    BANK_INTEREST("Intérêts bancaires", false),
    TRANSFER("Virement reçu", false),
}
