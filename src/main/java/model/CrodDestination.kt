/*
 * Lists the uses that donated funds can go to, each constant pairing a name with the French label
 * shown for it.
 */
package model

/** CROD donation emploi (use). */
enum class CrodDestination(val label: String) {
    /**
     * Ordinal values and entries follow this declaration order.
     */
    MISSIONS_SOCIALES("Missions sociales"),
    FRAIS_RECHERCHE_FONDS("Frais de recherche de fonds"),
    FRAIS_FONCTIONNEMENT("Frais de fonctionnement"),
    DOTATIONS_PROVISIONS("Dotations aux provisions"),
    ENGAGEMENTS_A_REALISER("Engagements à réaliser sur ressources affectées"),
    IMPOTS("Impôts et taxes")
}
