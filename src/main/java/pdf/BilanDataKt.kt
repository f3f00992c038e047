/*
 * Converts two years of raw inputs into one BilanData tree by pairing each current-year field with
 * the same previous-year field. Only the fields listed below are mapped, sometimes under different
 * names. Every other item keeps its constructor default, and provisions is built with no arguments
 * at all. The result is not checked for balance, so callers that need that check can call
 * isBalanced on it.
 */
@file:JvmName("BilanDataKt")

package pdf

/**
 * Construit le bilan à partir des saisies de l'exercice courant (N) et de
 * l'exercice précédent (N-1) ; les postes non saisis restent à zéro.
 */
fun buildBilanData(current: BilanRawInputs, previous: BilanRawInputs): BilanData {
    // Argument order matters: the current value goes in n and the previous one in n1, so 1200.0
    // and 900.0 give BilanMontant(1200.0, 900.0), which isBalanced reads as n = 1200.0 and n1 =
    // 900.0.
    fun m(n: Double, n1: Double) = BilanMontant(n, n1)
    // Only current.year is used, and previous.year is never read; all gross fixed assets and their
    // cumulative depreciation go into the single constructions entry.
    return BilanData(
        year = current.year,
        actifImmobilise = BilanActifImmobilise(
            donationsTemporairesUsufruit = m(
                current.donationsTemporairesUsufruit, previous.donationsTemporairesUsufruit
            ),
            biensRecusLegsDestinesCession = m(current.biensLegsACeder, previous.biensLegsACeder),
            pretsAccordes = m(current.pretsAccordes, previous.pretsAccordes),
            constructions = BilanImmobilisation(
                brut = m(current.immobilisationsBrutes, previous.immobilisationsBrutes),
                amortissement = m(current.amortissementsCumules, previous.amortissementsCumules)
            )
        ),
        actifCirculant = BilanActifCirculant(
            autresCreances = m(current.autresCreances, previous.autresCreances),
            disponibilites = m(current.disponibilites, previous.disponibilites),
            chargesConstateesAvance = m(
                current.chargesConstateesAvance, previous.chargesConstateesAvance
            )
        ),
        fondsPropres = BilanFondsPropres(
            fondsPropresSansDroitReprise = m(current.legsFondsPropres, previous.legsFondsPropres),
            reportANouveau = m(current.reportANouveau, previous.reportANouveau),
            excedentExercice = m(current.excedentExercice, previous.excedentExercice)
        ),
        fondsReportesDedies = BilanFondsReportesDedies(
            fondsReportesLegsDonations = m(current.fondsReportesLegs, previous.fondsReportesLegs),
            fondsDedies = m(current.fondsDedies, previous.fondsDedies)
        ),
        provisions = BilanProvisions(),
        dettes = BilanDettes(
            empruntsDettesFinancieresDiverses = m(current.dettesEmprunts, previous.dettesEmprunts),
            produitsConstatesAvance = m(
                current.produitsConstatesAvance, previous.produitsConstatesAvance
            ),
            dettesFournisseurs = m(current.dettesFournisseurs, previous.dettesFournisseurs)
        )
    )
}
