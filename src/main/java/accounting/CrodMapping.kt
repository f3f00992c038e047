/*
 * Converts donation categories into CROD origins and expense categories into CROD destinations. It
 * also offers shortcut origins for other revenue kinds and a check for whether an origin counts as
 * générosité publique. forDonation ends in else, so any category it does not name becomes
 * DONS_MANUELS. forExpense names every case with no else, so a new GlobalExpenseCategory value
 * stops compilation until it is mapped.
 */
package accounting

import model.CrodDestination
import model.CrodOrigine
import model.DonationCategory
import model.GlobalExpenseCategory

/**
 * Mapping source de don (DonationCategory) → origine CROD,
 * et catégorie de dépense → destination CROD.
 */
object CrodMapping {

    /** Seuil APG */
    const val SEUIL_APG = 153_000.0

    // ── Mapping type de don ───────────────────────────────────────────────

    fun forDonation(category: DonationCategory): CrodOrigine = when (category) {
        DonationCategory.PARTNERSHIP   -> CrodOrigine.MECENAT
        // These two map to AUTRES_PRODUITS, so isGenerositePublique returns false for them.
        DonationCategory.BANK_INTEREST,
        DonationCategory.TRANSFER      -> CrodOrigine.AUTRES_PRODUITS
        else                           -> CrodOrigine.DONS_MANUELS
    }

    // ── Raccourcis ────────────────────────────────────────────────────────

    val COLLECTION    = CrodOrigine.DONS_MANUELS
    /**
     * COTISATION, SERVICE, GOODS_SALE and REVENU_DIVERS all resolve to AUTRES_PRODUITS, which is
     * not générosité publique. COLLECTION and LEGS are.
     */
    val COTISATION    = CrodOrigine.AUTRES_PRODUITS
    val SERVICE       = CrodOrigine.AUTRES_PRODUITS
    val GOODS_SALE    = CrodOrigine.AUTRES_PRODUITS
    val REVENU_DIVERS = CrodOrigine.AUTRES_PRODUITS
    val SUBVENTION    = CrodOrigine.SUBVENTIONS_CONCOURS_PUBLICS
    val LEGS          = CrodOrigine.LEGS_DONATIONS_ASSURANCES_VIE

    // ── Mapping catégorie de dépense → destination CROD ──────────────────

    fun forExpense(category: GlobalExpenseCategory): CrodDestination = when (category) {
        // Maintenance, utilities, education and events go to MISSIONS_SOCIALES. Administrative,
        // suppliers and other go to FRAIS_FONCTIONNEMENT.
        GlobalExpenseCategory.MAINTENANCE   -> CrodDestination.MISSIONS_SOCIALES
        GlobalExpenseCategory.UTILITIES     -> CrodDestination.MISSIONS_SOCIALES
        GlobalExpenseCategory.ADMINISTRATIVE -> CrodDestination.FRAIS_FONCTIONNEMENT
        GlobalExpenseCategory.SUPPLIERS     -> CrodDestination.FRAIS_FONCTIONNEMENT
        GlobalExpenseCategory.EDUCATION     -> CrodDestination.MISSIONS_SOCIALES
        GlobalExpenseCategory.EVENTS        -> CrodDestination.MISSIONS_SOCIALES
        GlobalExpenseCategory.OTHER         -> CrodDestination.FRAIS_FONCTIONNEMENT
    }

    // ── Query ─────────────────────────────────────────────────────────────

    fun CrodOrigine.isGenerositePublique(): Boolean = when (this) {
        // This is a member extension, so it can be called only inside CrodMapping or within a
        // with(CrodMapping) scope.
        CrodOrigine.DONS_MANUELS,
        CrodOrigine.LEGS_DONATIONS_ASSURANCES_VIE,
        CrodOrigine.MECENAT -> true
        else -> false
    }
}
