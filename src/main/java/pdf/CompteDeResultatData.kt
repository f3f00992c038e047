package pdf

import accounting.CrRubricMapping

/**
 * Part pure du Compte de Résultat (aucune dépendance Android) : regroupe les lignes par compte
 * sous leur rubrique, puis trie les rubriques selon leur ordre.
 */

fun groupProduitsByRubrique(byAccount: Map<String, CrLigne>): List<CrRubriqueGroup> =
    byAccount.entries
        .map { (account, ligne) -> CrRubricMapping.forProduit(account) to ligne }
        .groupBy({ it.first }, { it.second })
        .map { (rubrique, lignes) -> CrRubriqueGroup(rubrique, lignes) }
        .sortedBy { it.rubrique.ordre }

/**
 * Grouping keeps each account line in first-seen order within its rubric. The sort is stable, so
 * rubrics with equal ordre keep their first-seen order. An empty map yields an empty list.
 */
fun groupChargesByRubrique(byAccount: Map<String, CrLigne>): List<CrRubriqueGroup> =
    byAccount.entries
        .map { (account, ligne) -> CrRubricMapping.forCharge(account) to ligne }
        .groupBy({ it.first }, { it.second })
        .map { (rubrique, lignes) -> CrRubriqueGroup(rubrique, lignes) }
        .sortedBy { it.rubrique.ordre }
