/*
 * Maps the app's financial items to accounts of the chart of accounts (PCG) and picks a journal
 * code for each source type. Fixed accounts are held as properties, while donation and expense
 * categories resolve through when expressions over their enums. journalCodeFor and forSourceType
 * read the same string source-type keys, so a new key has to be added to both for its account and
 * journal to agree. In every PcgAccount built here, the third argument equals the first digit of
 * the account code.
 */
package accounting

import model.DonationCategory
import model.GlobalExpenseCategory
import model.LoanDirection

/**
 * Correspondance entre les postes financiers de l'app et les comptes du plan comptable (PCG).
 */
object PcgMapping {

    // ── Comptes de trésorerie ──────────────────────────────────────────
    val BANQUE = PcgAccount("512000", "Banque", 5)
    val CAISSE = PcgAccount("530000", "Caisse", 5)
    /**
     * forSourceType returns this suspense account for any source type it does not recognise.
     */
    val ATTENTE = PcgAccount("471000", "Compte d'attente — à ventiler", 4)
    /**
     * Returned for the OPENING_BALANCE source type, which journalCodeFor sends to journal OD.
     */
    val SOLDE_OUVERTURE = PcgAccount("110000", "Report à nouveau (solde d'ouverture)", 1)

    // ── Dons par catégorie ─────────────────────────────────────────────
    fun forDonation(category: DonationCategory): PcgAccount = when (category) {
        // The when has no else branch, so adding a DonationCategory constant will not compile
        // until it is given an account here.
        DonationCategory.GENERAL          -> PcgAccount("754000", "Dons manuels", 7)
        DonationCategory.MOSQUE_MANAGEMENT -> PcgAccount("754100", "Dons — Gestion mosquée", 7)
        DonationCategory.SERVICES         -> PcgAccount("754200", "Dons — Services aux fidèles", 7)
        DonationCategory.TEACHING         -> PcgAccount("754300", "Dons — Enseignement religieux", 7)
        DonationCategory.ZAKAT_MAL        -> PcgAccount("756100", "Zakat el Mal", 7)
        DonationCategory.ZAKAT_FITR       -> PcgAccount("756200", "Zakat el Fitr / Fitra", 7)
        DonationCategory.FIDYA            -> PcgAccount("756300", "Fidya", 7)
        DonationCategory.KAFFARA          -> PcgAccount("756400", "Kaffara", 7)
        // PROJECT uses the same account that forSourceType falls back to when a donation category
        // key cannot be read.
        DonationCategory.PROJECT          -> forProject()
        DonationCategory.IN_KIND          -> PcgAccount("755000", "Dons en nature", 7)
        DonationCategory.PARTNERSHIP      -> PcgAccount("758100", "Relations partenaires", 7)
        DonationCategory.INFORMATION      -> PcgAccount("754400", "Information et formations", 7)
        DonationCategory.BANK_INTEREST    -> PcgAccount("768000", "Autres produits financiers", 7)
        DonationCategory.TRANSFER         -> PcgAccount("758200", "Virements reçus", 7)
    }

    /**
     * A new PcgAccount is built on each call instead of being kept in a property.
     */
    fun forProject(): PcgAccount = PcgAccount("754900", "Dons affectés à un projet", 7)

    // ── Autres sources ────────────────────────────────────────────────
    val COTISATION   = PcgAccount("756000", "Cotisations", 7)
    val SERVICE      = PcgAccount("706000", "Prestations de services", 7)
    val GOODS_SALE   = PcgAccount("707000", "Ventes de marchandises", 7)
    val COLLECTION   = PcgAccount("754500", "Collectes", 7)
    val REVENU_DIVERS = PcgAccount("758000", "Produits divers de gestion courante", 7)
    val PLEDGE       = PcgAccount("754800", "Promesses de dons honorées", 7)
    /**
     * LOAN_IN and LOAN_OUT are also returned by forLoanRepay and forSourceType, so loans and their
     * repayments resolve to the same property values.
     */
    val LOAN_IN      = PcgAccount("168800", "Emprunts (Qard Hassan)", 1)
    val LOAN_OUT     = PcgAccount("274000", "Prêts accordés (Qard Hassan)", 2)

    // ── Immobilisations, amortissements, et ressources liées ──────────
    val IMMOBILISATIONS_CORPORELLES =
        PcgAccount("218000", "Immobilisations corporelles", 2)
    val DOTATIONS_AMORTISSEMENTS =
        PcgAccount("681000", "Dotations aux amortissements", 6)
    val AMORTISSEMENTS_CUMULES =
        PcgAccount("280000", "Amortissements des immobilisations", 2)
    val VALEUR_COMPTABLE_CESSIONS =
        PcgAccount("675000", "Valeurs comptables des éléments d'actif cédés", 6)
    val PRODUITS_CESSIONS =
        PcgAccount("775000", "Produits des cessions d'éléments d'actif", 7)
    val ENGAGEMENTS_RESSOURCES_AFFECTEES =
        PcgAccount("689000", "Engagements à réaliser sur ressources affectées", 6)
    val FONDS_DEDIES =
        PcgAccount("194000", "Fonds dédiés", 1)
    val REPRISE_FONDS_DEDIES =
        PcgAccount("789000", "Reprise sur fonds dédiés", 7)

    // ── Bénévolat (classe 8) ──────────────────────────────────────────
    val BENEVOLAT_CHARGE = PcgAccount("864000", "Personnel bénévole", 8)
    /**
     * The expense and income sides of volunteering are both class 8 accounts, kept apart from the
     * class 6 and 7 accounts above.
     */
    val BENEVOLAT_PRODUIT = PcgAccount("870000", "Bénévolat", 8)
    // ── Subventions et comptes de tiers ───────────────────────────────
    val SUBVENTION   = PcgAccount("740000", "Subventions d'exploitation", 7)
    val FOURNISSEURS = PcgAccount("401000", "Fournisseurs", 4)
    val SUBVENTIONS_A_RECEVOIR = PcgAccount("441000", "Subventions à recevoir", 4)
    val FOURNISSEURS_FNP = PcgAccount("408000", "Fournisseurs — factures non parvenues", 4)
    val CHARGES_CONSTATEES_AVANCE = PcgAccount("486000", "Charges constatées d'avance", 4)
    val PRODUITS_CONSTATES_AVANCE = PcgAccount("487000", "Produits constatés d'avance", 4)

    // ── Legs et donations ─────────────────────────────────────────────
    val DONATIONS_TEMPORAIRES_USUFRUIT =
        PcgAccount("204000", "Donations temporaires d'usufruit", 2)
    val FONDS_REPORTES_LEGS =
        PcgAccount("191000", "Fonds reportés liés aux legs ou donations", 1)
    val BIENS_LEGS_A_CEDER =
        PcgAccount("240000", "Biens reçus par legs ou donations destinés à être cédés", 2)
    val LEGS_PRODUIT =
        PcgAccount("757000", "Legs et donations", 7)
    val LEGS_FONDS_PROPRES =
        PcgAccount("102500", "Legs et donations affectés aux fonds propres", 1)
    val UTILISATION_FONDS_REPORTES =
        PcgAccount("758900", "Utilisations de fonds reportés", 7)

    /** Compte du prêt remboursé : OUTGOING = prêt accordé (274000), INCOMING = emprunt reçu (168800). */
    fun forLoanRepay(direction: LoanDirection): PcgAccount = when (direction) {
        // OUTGOING maps to the loan-granted account and INCOMING to the borrowing account,
        // matching forSourceType's LOAN_OUT and LOAN_IN.
        LoanDirection.OUTGOING -> LOAN_OUT
        LoanDirection.INCOMING -> LOAN_IN
    }

    // ── Comptes 60x : dépenses globales par catégorie ──────────────────
    fun forExpense(category: GlobalExpenseCategory): PcgAccount = when (category) {
        // The when covers the enum with no else branch. OTHER's account 658000 is the same code
        // and label that forSourceType builds for an unreadable expense category.
        GlobalExpenseCategory.ADMINISTRATIVE -> PcgAccount("626000", "Frais administratifs", 6)
        GlobalExpenseCategory.MAINTENANCE    -> PcgAccount("615000", "Entretien et réparations", 6)
        GlobalExpenseCategory.UTILITIES      -> PcgAccount("606100", "Fournitures — eau / gaz / électricité", 6)
        GlobalExpenseCategory.EDUCATION      -> PcgAccount("618100", "Formation", 6)
        GlobalExpenseCategory.EVENTS         -> PcgAccount("623000", "Événements / Relations publiques", 6)
        GlobalExpenseCategory.SUPPLIERS      -> PcgAccount("601000", "Achats fournisseurs", 6)
        GlobalExpenseCategory.OTHER          -> PcgAccount("658000", "Charges diverses de gestion courante", 6)
    }

    /** Détermine le code journal selon le type de source. */
    fun journalCodeFor(sourceType: String): String = when {
        // The prefix test comes first, so a key such as "CASH_GLOBAL_EXPENSE" gets "CA" and never
        // reaches the "AC" branch.
        sourceType.startsWith("CASH_") -> "CA"
        sourceType == "GLOBAL_EXPENSE" -> "AC"
        // Matching is exact and case-sensitive. LOAN_IN, LOAN_OUT, OPENING_BALANCE and any unknown
        // key fall through to "OD".
        sourceType in setOf("DONATION", "COTISATION", "SERVICE", "GOODS_SALE",
                "COLLECTION", "REVENU_DIVERS", "PLEDGE", "SUBVENTION") -> "VE"
        else -> "OD"
    }

    /** Compte associé à une source ; catégorie inconnue → compte par défaut, type inconnu → compte d'attente. */
    fun forSourceType(sourceType: String, categoryKey: String): PcgAccount = when {
        // Any CASH_ key returns the cash account and ignores categoryKey entirely.
        sourceType.startsWith("CASH_") -> CAISSE
        // valueOf throws for a name that is not an exact constant, including wrong case or an
        // empty key, and runCatching turns that into null. "ZAKAT_MAL" therefore gives 756100,
        // while "zakat_mal" falls back to the project account 754900.
        sourceType == "DONATION" ->
            runCatching { DonationCategory.valueOf(categoryKey) }.getOrNull()
                ?.let(::forDonation) ?: forProject()
        // The keys from COTISATION to SUBVENTION return the same properties whose names match the
        // keys, and journalCodeFor sends them all to "VE".
        sourceType == "COTISATION" -> COTISATION
        sourceType == "SERVICE" -> SERVICE
        sourceType == "GOODS_SALE" -> GOODS_SALE
        sourceType == "COLLECTION" -> COLLECTION
        sourceType == "REVENU_DIVERS" -> REVENU_DIVERS
        sourceType == "PLEDGE" -> PLEDGE
        sourceType == "SUBVENTION" -> SUBVENTION
        sourceType == "LOAN_IN" -> LOAN_IN
        sourceType == "LOAN_OUT" -> LOAN_OUT
        // This follows the same parse-or-fallback pattern as donations, but an unknown category
        // yields a fresh 658000 account rather than the suspense account.
        sourceType == "GLOBAL_EXPENSE" ->
            runCatching { GlobalExpenseCategory.valueOf(categoryKey) }.getOrNull()
                ?.let(::forExpense) ?: PcgAccount("658000", "Charges diverses de gestion courante", 6)
        // Only unmatched source types reach the suspense account. An unknown category under a
        // known type gets that type's default account instead.
        sourceType == "OPENING_BALANCE" -> SOLDE_OUVERTURE
        else -> ATTENTE
    }
}
