/*
 * Holds the editable Compose state for one imported bank transaction row, and every property is a
 * mutableStateOf delegate so edits in the table recompose that row. Initial values come first from
 * a learned label mapping, then from a contributor or donor name match, then from a keyword
 * suggestion, and finally from fixed defaults or the sign of the amount.
 */
package ui.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import bank.BankLineSuggestionEngine
import java.util.Locale
import kotlin.math.abs
import model.BankLabelMapping
import model.DonationCategory
import model.GlobalExpenseCategory
import model.LineAction
import model.RevenuDiversCategory
import service.ParsedBankTransaction

/** État mémorisé d'une ligne du tableau. */
class LineRowState(
    val tx: ParsedBankTransaction,
    learned: BankLabelMapping? = null,
    learnedAllocations: List<Pair<Int, Double>> = emptyList(),
    val matchTier: BankLineSuggestionEngine.MatchTier? = null,
    nameMatch: BankLineSuggestionEngine.NameMatch? = null     // match cotisant/donateur par nom
) {
    // vrai si la ligne n'est reconnue que par le nom (aucun apprentissage)
    val isNameMatch: Boolean = nameMatch != null && learned == null

    // suggestion par mots-clés, uniquement si aucun apprentissage n'existe
    private val keywordSuggestion = if (learned == null)
        /**
         * May return null, in which case the fields below fall back to their defaults.
         */
        BankLineSuggestionEngine.suggest(tx.label, tx.amount)
    else null

    // priorité : apprentissage, puis correspondance par nom, puis mots-clés, puis signe du montant
    var action by mutableStateOf(
        learned?.let { runCatching { model.LineAction.valueOf(it.action) }.getOrNull() }
            ?: nameMatch?.let { m -> when (m.kind) {
                // If the learned action string is not a valid LineAction name, runCatching yields
                // null and the name match decides instead.
                BankLineSuggestionEngine.NameMatchKind.COTISANT -> model.LineAction.CREATE_COTISATION
                // With no learned action, name match or keyword suggestion, a zero amount counts
                // as incoming and becomes a donation.
                BankLineSuggestionEngine.NameMatchKind.DONOR    -> model.LineAction.CREATE_DONATION
            }} ?: keywordSuggestion?.action ?: if (tx.amount >= 0.0) model.LineAction.CREATE_DONATION else model.LineAction.CREATE_EXPENSE
    )

    /**
     * Must stay declared after action, because its default reads action's initial value; only
     * expense and goods lines reuse the bank label.
     */
    var text1 by mutableStateOf(
        learned?.text1
            ?: nameMatch?.let { m -> when (m.kind) {
                BankLineSuggestionEngine.NameMatchKind.COTISANT -> m.firstName
                // Trimming keeps a blank first or last name from leaving a stray space.
                BankLineSuggestionEngine.NameMatchKind.DONOR    -> "${m.firstName} ${m.lastName}".trim()
            }} ?: if (action in setOf(model.LineAction.CREATE_EXPENSE, model.LineAction.CREATE_GOODS)) tx.label else ""
    )
    /**
     * Only a contributor match fills the last name here; a donor match leaves it blank.
     */
    var text2 by mutableStateOf(
        learned?.text2
            ?: nameMatch?.let { m -> if (m.kind == BankLineSuggestionEngine.NameMatchKind.COTISANT) m.lastName else null } ?: ""
    )
    var validator1 by mutableStateOf("")
    var validator2 by mutableStateOf("")

    var expenseCategory by mutableStateOf(
        learned?.expenseCategory ?: keywordSuggestion?.expenseCategory ?: GlobalExpenseCategory.OTHER)
    var virtualAccountId  by mutableStateOf<Int?>(null)
    var linkedId          by mutableStateOf<Int?>(null)
    var linkedLabel       by mutableStateOf("")
    /**
     * A contributor match leaves donorId null, since only donor matches carry a donor id.
     */
    var donorId           by mutableStateOf(
        learned?.donorId ?: nameMatch?.takeIf { it.kind == BankLineSuggestionEngine.NameMatchKind.DONOR }?.id
    )
    var isAnonymous       by mutableStateOf(learned?.isAnonymous ?: false)
    var donationCategory  by mutableStateOf(
        learned?.donationCategory ?: keywordSuggestion?.donationCategory ?: DonationCategory.GENERAL
    )
    /**
     * Stored unsigned, for example -42.5 becomes "42.5"; direction comes from the chosen action.
     */
    var amountInput       by mutableStateOf(abs(tx.amount).toString())
    var projectLabel      by mutableStateOf(learned?.projectLabel ?: "")
    var quantityInput     by mutableStateOf("")
    var revenuDiversCategory by mutableStateOf(
        learned?.revenuDiversCategory ?: keywordSuggestion?.revenuDiversCategory ?: model.RevenuDiversCategory.AUTRE
    )
    var isOrganization   by mutableStateOf(false)
    var pendingAttachmentPath by mutableStateOf<String?>(null)
    var expenseAllocations     by mutableStateOf(learnedAllocations)
    /**
     * Parallel to expenseAllocations by index; Locale.ROOT forces a dot separator, so (3, 12.5)
     * shows as "12.50".
     */
    var expenseAllocationTexts by mutableStateOf(learnedAllocations.map { String.format(Locale.ROOT, "%.2f", it.second) })
    /**
     * Loan and asset splits have no learned values and always start empty.
     */
    var loanAllocations        by mutableStateOf<List<Pair<Int, Double>>>(emptyList())
    var loanAllocationTexts    by mutableStateOf<List<String>>(emptyList())
    var immoAllocations        by mutableStateOf<List<Pair<Int, Double>>>(emptyList())
    var immoAllocationTexts    by mutableStateOf<List<String>>(emptyList())
    var durationYearsInput     by mutableStateOf("")
    /**
     * Starts from the same unsigned amount as amountInput.
     */
    var subventionTotalInput   by mutableStateOf(abs(tx.amount).toString())
}
