package pdf

/**
 * Inputs bruts d'un bilan pour un exercice donné.
 *
 * Les huit derniers postes valent `0.0` par défaut.
 *
 * @property year exercice
 * @property immobilisationsBrutes immobilisations brutes
 * @property amortissementsCumules amortissements cumulés
 * @property pretsAccordes      prêts accordés
 * @property dettesEmprunts     emprunts et dettes
 * @property disponibilites     disponibilités
 * @property reportANouveau     report à nouveau
 * @property excedentExercice   excédent de l'exercice
 * @property fondsDedies        fonds dédiés
 * @property donationsTemporairesUsufruit donations temporaires d'usufruit
 * @property biensLegsACeder    biens issus de legs destinés à être cédés
 * @property fondsReportesLegs  fonds reportés liés aux legs
 * @property legsFondsPropres   legs en fonds propres
 * @property dettesFournisseurs dettes fournisseurs
 * @property autresCreances     autres créances
 * @property chargesConstateesAvance charges constatées d'avance
 * @property produitsConstatesAvance produits constatés d'avance
 */
data class BilanRawInputs(
    val year: Int,
    // ── Postes principaux ─────────────────────────────────────────────────
    val immobilisationsBrutes: Double,
    val amortissementsCumules: Double,
    val pretsAccordes: Double,
    val dettesEmprunts: Double,
    val disponibilites: Double,
    val reportANouveau: Double,
    val excedentExercice: Double,
    val fondsDedies: Double,
    // ── Postes techniques (valeurs 0.0 par défaut) ────────────────────────
    val donationsTemporairesUsufruit: Double = 0.0,
    val biensLegsACeder: Double = 0.0,
    val fondsReportesLegs: Double = 0.0,
    val legsFondsPropres: Double = 0.0,
    val dettesFournisseurs: Double = 0.0,
    val autresCreances: Double = 0.0,
    val chargesConstateesAvance: Double = 0.0,
    val produitsConstatesAvance: Double = 0.0,
)
