/*
 * Models the fixed-asset side of a balance sheet as one amount per line item and derives gross,
 * depreciation and net totals from them. Most lines are BilanMontant values, while constructions
 * and installationsTechniques are BilanImmobilisation values that pair a brut with an
 * amortissement. Totals are recomputed from the fields on every call.
 */
package pdf

/**
 * Only constructions and pretsAccordes have no default and must be passed; every other line falls
 * back to its ZERO constant.
 */
data class BilanActifImmobilise(
    val fraisEtablissement: BilanMontant = BilanMontant.ZERO,
    val fraisRD: BilanMontant = BilanMontant.ZERO,
    val donationsTemporairesUsufruit: BilanMontant = BilanMontant.ZERO,
    val concessionsBrevetsLogiciels: BilanMontant = BilanMontant.ZERO,
    val immobilisationsIncorporellesEnCours: BilanMontant = BilanMontant.ZERO,
    val avancesAcomptesIncorporelles: BilanMontant = BilanMontant.ZERO,
    val terrains: BilanMontant = BilanMontant.ZERO,
    val constructions: BilanImmobilisation,
    val installationsTechniques: BilanImmobilisation = BilanImmobilisation.ZERO,
    val immobilisationsCorporellesEnCours: BilanMontant = BilanMontant.ZERO,
    val avancesAcomptesCorporelles: BilanMontant = BilanMontant.ZERO,
    val biensRecusLegsDestinesCession: BilanMontant = BilanMontant.ZERO,
    val participationsCreancesRattachees: BilanMontant = BilanMontant.ZERO,
    val autresTitresImmobilises: BilanMontant = BilanMontant.ZERO,
    val pretsAccordes: BilanMontant,
    val autresImmobilisationsFinancieres: BilanMontant = BilanMontant.ZERO,
    val fraisEmissionEmprunts: BilanMontant = BilanMontant.ZERO,
    val primesRemboursementEmprunts: BilanMontant = BilanMontant.ZERO,
) {
    /**
     * Adds all eighteen lines, but takes only the brut part of the two BilanImmobilisation lines,
     * so their depreciation stays out of this figure.
     */
    fun totalBrut(): BilanMontant =
        fraisEtablissement
            .plus(fraisRD)
            .plus(donationsTemporairesUsufruit)
            .plus(concessionsBrevetsLogiciels)
            .plus(immobilisationsIncorporellesEnCours)
            .plus(avancesAcomptesIncorporelles)
            .plus(terrains)
            .plus(constructions.brut)
            .plus(installationsTechniques.brut)
            .plus(immobilisationsCorporellesEnCours)
            .plus(avancesAcomptesCorporelles)
            .plus(biensRecusLegsDestinesCession)
            .plus(participationsCreancesRattachees)
            .plus(autresTitresImmobilises)
            .plus(pretsAccordes)
            .plus(autresImmobilisationsFinancieres)
            .plus(fraisEmissionEmprunts)
            .plus(primesRemboursementEmprunts)

    /**
     * Only constructions and installationsTechniques contribute depreciation. totalNet negates
     * this sum and adds it to totalBrut, so a brut n of 1000 with amortissement n of 200 gives
     * 800.
     */
    fun totalAmortissements(): BilanMontant =
        constructions.amortissement
            .plus(installationsTechniques.amortissement)

    // Brut minus amortissements, for both N and N-1
    fun totalNet(): BilanMontant =
        totalBrut().plus(BilanMontant(-totalAmortissements().n, -totalAmortissements().n1))
}
