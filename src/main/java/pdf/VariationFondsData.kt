package pdf

/** Répartit les fonds dédiés en deux poches par origine des crédits :
 *  - (generosite, autres) : 1ère poche issue de la générosité, 2e autres fonds dédiés
 *  Proportion = generositeCredits/totalCredits de chaque compte.
 *  Sommées sur tous les comptes concernés. */
fun splitFondsDediesByOrigin(accounts: List<ProjectAccountOrigin>): Pair<Double, Double> {
    var generosite = 0.0
    var autres = 0.0
    accounts.forEach { acc ->
        if (acc.totalCredits > 0.01) {
            // Clamped so the two pockets always add up to the balance. E.g. balance 1000, credits
            // 300 of 1200: 250 generosite, 750 autres.
            val ratio = (acc.generositeCredits / acc.totalCredits).coerceIn(0.0, 1.0)
            generosite += acc.balance * ratio
            autres += acc.balance * (1 - ratio)
        } else {
            autres += acc.balance
        }
    }
    return generosite to autres
}
