/*
 * Renders the page-level search panel for the current screen and connects it to caller-owned
 * Compose state. It picks the search source registered for the current screen and reads the query
 * and result buckets from mutable state. It then hands the panel three callbacks: one writes the
 * query back, one closes the panel by switching the mode to NONE, and one forwards a chosen hit to
 * navigateToSearchResult together with every prefill-id state, the accounting flag and the current
 * screen.
 */
package unnamed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import search.SearchSource
import ui.component.PageSearchPanel
import ui.component.SearchBucket
import ui.component.SearchPanelMode
import ui.component.SearchResult

/**
 * Every constructor value is a reference to state or a callback owned by the caller, so writes
 * made here are seen everywhere else that holds the same objects.
 */
internal class AppSearchPanelContent(
    private val searchSources: List<SearchSource>,
    private val accountingModuleEnabled: MutableState<Boolean>,
    private val onSearchPanelModeChange: (SearchPanelMode) -> Unit,
    private val currentScreen: MutableState<Screen>,
    private val pageSearchQuery: MutableState<String>,
    private val pageSearchBuckets: MutableState<List<SearchBucket>>,
    private val donationSearchPrefillId: MutableState<Int?>,
    private val collectionSearchPrefillId: MutableState<Int?>,
    private val cotisationSearchPrefillId: MutableState<Int?>,
    private val serviceSearchPrefillId: MutableState<Int?>,
    private val goodsSearchPrefillId: MutableState<Int?>,
    private val revenuDiversSearchPrefillId: MutableState<Int?>,
    private val pledgeSearchPrefillId: MutableState<Int?>,
    private val donorSearchPrefillId: MutableState<Int?>,
    private val expensePrefillId: MutableState<Int?>,
    private val immobilisationSearchPrefillId: MutableState<Int?>,
    private val benevolatSearchPrefillId: MutableState<Int?>,
    private val subventionSearchPrefillId: MutableState<Int?>,
    private val bankAccountSearchPrefillId: MutableState<Int?>,
    private val invoiceSearchPrefillId: MutableState<Int?>,
    private val loanSearchPrefillId: MutableState<Int?>,
    private val journalSearchPrefillId: MutableState<Int?>,
    private val cashSearchPrefillRegisterId: MutableState<Int?>,
    private val cashSearchPrefillMovementId: MutableState<Int?>
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        // Reading currentScreen.value during composition makes this recompose on screen changes;
        // if several sources share a screen the first wins, and if none match the result callback
        // ignores clicks.
        val pageSource = searchSources.firstOrNull { it.screen == currentScreen.value }
        val query = pageSearchQuery.value
        // Remembered once with no keys, which is enough because it captures the state holder
        // rather than a snapshot of its value.
        val onQueryChange = remember {
            { value: String ->
                pageSearchQuery.value = value
            }
        }
        val buckets = pageSearchBuckets.value
        // Results are only navigated to when the current screen has a search source
        val onResult = remember(pageSource, accountingModuleEnabled, onSearchPanelModeChange) {
            { hit: SearchResult ->
                if (pageSource != null) {
                    // pageSource is smart-cast to non-null inside the check.
                    navigateToSearchResult(
                        onSearchPanelModeChange,
                        donationSearchPrefillId,
                        collectionSearchPrefillId,
                        cotisationSearchPrefillId,
                        serviceSearchPrefillId,
                        goodsSearchPrefillId,
                        revenuDiversSearchPrefillId,
                        pledgeSearchPrefillId,
                        donorSearchPrefillId,
                        expensePrefillId,
                        immobilisationSearchPrefillId,
                        benevolatSearchPrefillId,
                        subventionSearchPrefillId,
                        bankAccountSearchPrefillId,
                        invoiceSearchPrefillId,
                        loanSearchPrefillId,
                        journalSearchPrefillId,
                        cashSearchPrefillRegisterId,
                        cashSearchPrefillMovementId,
                        accountingModuleEnabled,
                        currentScreen,
                        pageSource,
                        hit
                    )
                }
            }
        }
        // Rebuilt only when the parent supplies a different mode-change function.
        val onSearchDismiss = remember(onSearchPanelModeChange) {
            {
                onSearchPanelModeChange(SearchPanelMode.NONE)
            }
        }

        PageSearchPanel(
            query = query,
            onQueryChange = onQueryChange,
            buckets = buckets,
            onResult = onResult,
            onDismiss = onSearchDismiss,
        )
    }
}
