package bank

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import model.BankLabelMapping
import model.Cotisant
import model.DonationCategory
import model.Donor
import model.GlobalExpenseCategory
import model.LineAction
import model.RevenuDiversCategory
import service.ParsedBankTransaction

object BankLineSuggestionEngine {

    /**
     * Une proposition de traitement automatique pour une ligne de relevé :
     * - [action]     : action recommandée (LineAction)
     * - [donationCategory]        : catégorie de don recommandée
     * - [expenseCategory]         : catégorie de dépense globale recommandée
     * - [revenuDiversCategory]    : catégorie de revenu divers recommandée
     * Les champs catégorie sont null si l'action ne les utilise pas.
     */
    data class Suggestion(
        val action: LineAction,
        val donationCategory: DonationCategory? = null,
        val expenseCategory: GlobalExpenseCategory? = null,
        val revenuDiversCategory: RevenuDiversCategory? = null
    )

    enum class MatchTier {
        /** Libellé normalisé identique. */
        LABEL,

        /** Même montant + même jour du mois. */
        AMOUNT_DAY
    }

    data class LearnedMatch(val mapping: BankLabelMapping, val tier: MatchTier)

    /**
     * Zero is grouped with positive amounts.
     */
    private fun sameSign(a: Double, b: Double) = (a >= 0) == (b >= 0)

    /**
     * Amounts within 0.01 are equal, e.g. 10.00 and 10.009 match but 10.00 and 10.01 do not.
     */
    private fun sameAmount(a: Double, b: Double) = abs(a - b) < 0.01

    /**
     * The day is computed in the system default time zone, so an instant near midnight can give a
     * different day on a machine in another zone.
     */
    private fun dayOfMonth(ms: Long): Int =
        Instant.fromEpochMilliseconds(ms)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .dayOfMonth

    /**
     * Similarité Jaccard sur les jetons (mots) de deux chaînes.
     * Retourne une valeur entre 0.0 (aucun mot commun) et 1.0 (ensembles identiques).
     */
    fun jaccardSimilarity(a: String, b: String): Double {
        // Jaccard example: "loyer mars" vs "loyer avril" shares 1 token out of 3 distinct, giving
        // 0.33.
        val ta = a.split(Regex("\\W+")).filter { it.isNotBlank() }.toSet()
        val tb = b.split(Regex("\\W+")).filter { it.isNotBlank() }.toSet()
        // Two inputs without any token give 0.0, not 1.0.
        if (ta.isEmpty() && tb.isEmpty()) return 0.0
        val union = ta.union(tb).size
        if (union == 0) return 0.0
        return ta.intersect(tb).size.toDouble() / union
    }

    /**
     * Correspondance avec l'historique des apprentissages, dans l'ordre :
     * 1. Même libellé normalisé (même signe), en préférant le même montant, sinon le même
     *    jour du mois, puis l'usage le plus récent ;
     * 2. Même montant (± 0,01) + même jour du mois que la dernière transaction associée ;
     * 3. En cas d'ex-aequo entre correspondances jour + montant, départage par similarité
     *    Jaccard des libellés, puis par usage le plus récent ([BankLabelMapping.lastUsedAt]).
     */
    fun findLearnedMatch(tx: ParsedBankTransaction, mappings: List<BankLabelMapping>): LearnedMatch? {
        // Normalized the same way as stored normalizedLabel values so the equality test below can
        // match.
        val label = normalize(tx.label)

        // Tier 1 — exact normalized label match (same amount sign to avoid credit/debit confusion)
        val labelMatches = mappings.filter {
            it.normalizedLabel == label && sameSign(it.amount, tx.amount)
        }
        if (labelMatches.isNotEmpty()) {
            // Preference order among same-label mappings: same amount, else same day of month,
            // else all of them; the most recently used one is then taken.
            val preferred = labelMatches.filter { sameAmount(it.amount, tx.amount) }
                .ifEmpty {
                    labelMatches.filter {
                        // A lastTransactionDate of 0 means no date is recorded, so such mappings
                        // cannot match on the day.
                        it.lastTransactionDate > 0L &&
                        dayOfMonth(it.lastTransactionDate) == dayOfMonth(tx.date)
                    }
                }
                .ifEmpty { labelMatches }
            // preferred is never empty here, because the last ifEmpty falls back to labelMatches,
            // which is non-empty.
            return LearnedMatch(preferred.maxByOrNull { it.lastUsedAt }!!, MatchTier.LABEL)
        }

        // Tier 2 — same amount + same calendar day-of-month
        val dayCandidates = mappings.filter {
            sameAmount(it.amount, tx.amount) &&
            it.lastTransactionDate > 0L &&
            dayOfMonth(it.lastTransactionDate) == dayOfMonth(tx.date)
        }
        if (dayCandidates.isEmpty()) return null
        if (dayCandidates.size == 1) return LearnedMatch(dayCandidates[0], MatchTier.AMOUNT_DAY)

        // Multiple day+amount candidates — pick closest Jaccard score, then most recent
        val best = dayCandidates
            .map { it to jaccardSimilarity(label, it.normalizedLabel) }
            .sortedWith(
                compareByDescending<Pair<BankLabelMapping, Double>> { it.second }
                    .thenByDescending { it.first.lastUsedAt }
            )
            .first()
        return LearnedMatch(best.first, MatchTier.AMOUNT_DAY)
    }

    /**
     * Résultat d'une correspondance fuzzy sur le nom : type de contact et son identifiant.
     */
    data class NameMatch(val kind: NameMatchKind, val id: Int, val firstName: String, val lastName: String)

    enum class NameMatchKind { COTISANT, DONOR }

    /**
     * Cherche un cotisant puis un donateur dont **tous** les mots du nom (prénom et nom)
     * apparaissent dans le libellé normalisé de la transaction. Retourne la correspondance
     * unique trouvée (cotisant prime sur donateur), ou null si aucune ou si ambiguë.
     *
     * Logique : on cherche d'abord un cotisant, puis un donateur si aucun cotisant ne matche.
     * Une correspondance est validée si tous les tokens du nom (après normalisation et split)
     * sont contenus dans l'ensemble des tokens du libellé normalisé.
     */
    fun findNameMatch(label: String, donors: List<Donor>, cotisants: List<Cotisant>): NameMatch? {
        val labelTokens = normalize(label)
            .split(Regex("\\W+"))
            .filter { it.isNotBlank() }
            .toSet()

        fun nameTokensOf(first: String, last: String): Set<String> {
            // Normalizing before splitting turns accented letters into ASCII, so the default \W+
            // split, which treats non-ASCII letters as separators, keeps such words whole.
            val parts = normalize(first).split(Regex("\\W+")) + normalize(last).split(Regex("\\W+"))
            return parts.filter { it.isNotBlank() }.toSet()
        }

        // Cotisant match first
        val cotisantMatches = cotisants.filter { c ->
            val nt = nameTokensOf(c.firstName, c.lastName)
            // The non-empty check is needed because all() on an empty set is true, so a blank name
            // would match every label.
            nt.isNotEmpty() && nt.all { it in labelTokens }
        }
        if (cotisantMatches.size == 1) {
            val c = cotisantMatches[0]
            return NameMatch(NameMatchKind.COTISANT, c.id, c.firstName, c.lastName)
        }
        // Ambiguous or no cotisant match → try donors only if no cotisant matched at all
        if (cotisantMatches.size > 1) return null  // too ambiguous

        val donorMatches = donors.filter { d ->
            val nt = nameTokensOf(d.firstName, d.lastName)
            nt.isNotEmpty() && nt.all { it in labelTokens }
        }
        if (donorMatches.size == 1) {
            val d = donorMatches[0]
            return NameMatch(NameMatchKind.DONOR, d.id, d.firstName, d.lastName)
        }
        return null
    }

    /** Normalise un libellé pour comparaison : décomposition NFD, suppression des accents, minuscules, trim. */
    fun normalize(s: String): String {
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        // Example: "  Électricité " becomes "electricite". Locale.ROOT keeps lowercasing
        // independent of the device locale.
        return nfd.replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT).trim()
    }

    /**
     * Propose un traitement automatique selon des mots-clés et le signe du montant.
     *
     * @param label  libellé de la ligne (non normalisé, accents acceptés)
     * @param amount montant signé ; positif = crédit (entrée), négatif = débit (sortie)
     */
    fun suggest(label: String, amount: Double): Suggestion {
        val n = normalize(label)
        // A zero amount counts as a credit, never as a debit.
        val credit = amount >= 0
        val debit = amount < 0

        // Branches are tried in order and the first match wins; tests are substring checks, not
        // whole words. A credit whose label contains "don" anywhere never reaches the collection,
        // cotisation or later branches, so more specific keywords must stay above it.
        return when {
            // ── Crédits → CREATE_DONATION par défaut ────────────────────────────────
            credit && (n.contains("zakat el fitr") || n.contains("zakat fitr") || n.contains("fitra")) ->
                Suggestion(LineAction.CREATE_DONATION, donationCategory = DonationCategory.ZAKAT_FITR)
            // Must stay below the zakat el fitr branch, since "zakat el fitr" also contains
            // "zakat".
            credit && n.contains("zakat") ->
                Suggestion(LineAction.CREATE_DONATION, donationCategory = DonationCategory.ZAKAT_MAL)
            credit && n.contains("fidya") ->
                Suggestion(LineAction.CREATE_DONATION, donationCategory = DonationCategory.FIDYA)
            credit && n.contains("kaffara") ->
                Suggestion(LineAction.CREATE_DONATION, donationCategory = DonationCategory.KAFFARA)
            credit && (n.contains("projet") || n.contains("project")) ->
                Suggestion(LineAction.CREATE_DONATION, donationCategory = DonationCategory.PROJECT)
            credit && n.contains("don") ->
                Suggestion(LineAction.CREATE_DONATION, donationCategory = DonationCategory.GENERAL)

            // ── CREATE_COLLECTION (collecte de fonds) ────────────────────────────────
            credit && n.contains("collecte") ->
                Suggestion(LineAction.CREATE_COLLECTION)

            // ── Cotisation adhérents ───────────────────────────────────────────────────
            credit && (n.contains("cotisation") || n.contains("adhesion")) ->
                Suggestion(LineAction.CREATE_COTISATION)

            // ── Prestations de service ─────────────────────────────────────────────────
            credit && (n.contains("prestation") || n.contains("service") || n.contains("cours")) ->
                Suggestion(LineAction.CREATE_SERVICE)
            credit && (n.contains("vente") || n.contains("materiel")) ->
                Suggestion(LineAction.CREATE_GOODS)

            // ── Subventions ───────────────────────────────────────────────────────────
            credit && n.contains("subvention") ->
                Suggestion(LineAction.CREATE_SUBVENTION_TRANCHE)

            // ── Prêts ──────────────────────────────────────────────────────────────────
            credit && (n.contains("pret") || n.contains("qard")) ->
                Suggestion(LineAction.CREATE_LOAN_IN)
            debit && (n.contains("pret") || n.contains("qard")) ->
                Suggestion(LineAction.CREATE_LOAN_OUT)

            // ── Dépenses ───────────────────────────────────────────────────────────────
            debit && (n.contains("edf") || n.contains("electricite") || n.contains("gaz") || n.contains("eau") || n.contains("energie")) ->
                Suggestion(LineAction.CREATE_EXPENSE, expenseCategory = GlobalExpenseCategory.UTILITIES)
            debit && (n.contains("entretien") || n.contains("reparation") || n.contains("maintenance")) ->
                Suggestion(LineAction.CREATE_EXPENSE, expenseCategory = GlobalExpenseCategory.MAINTENANCE)
            debit && n.contains("fournisseur") ->
                Suggestion(LineAction.CREATE_EXPENSE, expenseCategory = GlobalExpenseCategory.SUPPLIERS)
            debit && (n.contains("formation") || n.contains("education") || n.contains("enseignement")) ->
                Suggestion(LineAction.CREATE_EXPENSE, expenseCategory = GlobalExpenseCategory.EDUCATION)
            debit && (n.contains("evenement") || n.contains("activite")) ->
                Suggestion(LineAction.CREATE_EXPENSE, expenseCategory = GlobalExpenseCategory.EVENTS)

            // ── Fallback ───────────────────────────────────────────────────────────────
            // Other credits default to CREATE_DONATION.
            credit -> Suggestion(LineAction.CREATE_DONATION)
            else -> Suggestion(LineAction.CREATE_EXPENSE)
        }
    }
}
