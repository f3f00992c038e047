/*
 * Connects the global search to the screens. GlobalSearchPanel keeps the sources the session may
 * open, runs the query against each after a short pause and shows one bucket per source.
 * navigateToSearchResult takes a chosen source and hit and writes the hit's id into the prefill
 * holder that ScreenContent passes to that screen. It then switches screen through navigate and
 * closes the panel.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import auth.canAccessScreen
import i18n.LocalStrings
import kotlinx.coroutines.delay
import search.SearchSource
import ui.component.PageSearchPanel
import ui.component.SearchBucket
import ui.component.SearchPanelMode
import ui.component.SearchResult

/**
 * Opens the screen of [pageSource] with [hit] selected: the hit's id goes into that screen's prefill
 * id (a cash movement also sets its register, its secondary id), then the panel closes.
 */
internal fun navigateToSearchResult(
    onSearchPanelModeChange: (SearchPanelMode) -> Unit,
    donationSearchPrefillId: MutableState<Int?>,
    collectionSearchPrefillId: MutableState<Int?>,
    cotisationSearchPrefillId: MutableState<Int?>,
    serviceSearchPrefillId: MutableState<Int?>,
    goodsSearchPrefillId: MutableState<Int?>,
    revenuDiversSearchPrefillId: MutableState<Int?>,
    pledgeSearchPrefillId: MutableState<Int?>,
    donorSearchPrefillId: MutableState<Int?>,
    expensePrefillId: MutableState<Int?>,
    immobilisationSearchPrefillId: MutableState<Int?>,
    benevolatSearchPrefillId: MutableState<Int?>,
    subventionSearchPrefillId: MutableState<Int?>,
    bankAccountSearchPrefillId: MutableState<Int?>,
    invoiceSearchPrefillId: MutableState<Int?>,
    loanSearchPrefillId: MutableState<Int?>,
    journalSearchPrefillId: MutableState<Int?>,
    cashSearchPrefillRegisterId: MutableState<Int?>,
    cashSearchPrefillMovementId: MutableState<Int?>,
    accountingModuleEnabled: MutableState<Boolean>,
    currentScreen: MutableState<Screen>,
    pageSource: SearchSource,
    hit: SearchResult,
) {
    // The branch is chosen by the source's screen, not by the hit's screen field. Screens without
    // a branch are only opened, with nothing preselected.
    when (pageSource.screen) {
        Screen.Donations -> donationSearchPrefillId.value = hit.id
        Screen.Collections -> collectionSearchPrefillId.value = hit.id
        Screen.Cotisations -> cotisationSearchPrefillId.value = hit.id
        Screen.Services -> serviceSearchPrefillId.value = hit.id
        Screen.Goods -> goodsSearchPrefillId.value = hit.id
        Screen.RevenusDivers -> revenuDiversSearchPrefillId.value = hit.id
        Screen.Pledges -> pledgeSearchPrefillId.value = hit.id
        Screen.Donors -> donorSearchPrefillId.value = hit.id
        Screen.Expenses -> expensePrefillId.value = hit.id
        Screen.Immobilisations -> immobilisationSearchPrefillId.value = hit.id
        Screen.Benevolat -> benevolatSearchPrefillId.value = hit.id
        Screen.Subventions -> subventionSearchPrefillId.value = hit.id
        Screen.BankAccounts -> bankAccountSearchPrefillId.value = hit.id
        Screen.Invoices -> invoiceSearchPrefillId.value = hit.id
        Screen.Loans -> loanSearchPrefillId.value = hit.id
        Screen.Journal -> journalSearchPrefillId.value = hit.id
        // A register hit has no secondary id; a movement hit carries its register there.
        Screen.CashRegisters -> {
            // Example: a movement hit with id 42 and secondaryId 7 sets register 7 and movement
            // 42, while a register hit with id 7 and no secondaryId sets register 7 and clears the
            // movement.
            cashSearchPrefillRegisterId.value = hit.secondaryId ?: hit.id
            // Without this null, a movement id from an earlier search would stay set alongside the
            // new register.
            cashSearchPrefillMovementId.value = if (hit.secondaryId != null) hit.id else null
        }
        else -> Unit
    }
    // The prefill is written before this call. When the module is off and navigate refuses a
    // module screen, the id stays set and the panel still closes.
    navigate(accountingModuleEnabled, currentScreen, pageSource.screen)
    onSearchPanelModeChange(SearchPanelMode.NONE)
}

/**
 * The search over every source that the session may open: one bucket per source (its category
 * label), each hit tagged with its screen. [onResult] gets the source and the hit.
 */
@Composable
internal fun GlobalSearchPanel(
    searchSources: List<SearchSource>,
    accountingModuleEnabled: Boolean,
    query: MutableState<String>,
    onResult: (SearchSource, SearchResult) -> Unit,
    onSearchPanelModeChange: (SearchPanelMode) -> Unit,
) {
    val strings = LocalStrings.current
    // Applies the same category and module rules as the rail, but no admin rule.
    val sources = searchSources.filter {
        canAccessScreen(it.category) && (accountingModuleEnabled || it.screen !in ACCOUNTING_MODULE_SCREENS)
    }
    // Each entry pairs a source with its non-empty results; the list starts empty, so nothing
    // shows until the first search finishes.
    var hits by remember { mutableStateOf<List<Pair<SearchSource, List<SearchResult>>>>(emptyList()) }
    // A change of query or of the filtered sources cancels the running effect and starts a new
    // one. The 200 ms delay therefore acts as a debounce: only a query left unchanged for 200 ms
    // is searched. The sources key compares by content, so an equal, freshly filtered list does
    // not restart it.
    LaunchedEffect(query.value, sources) {
        delay(200)
        // Every result is stamped with its source's screen, and sources with no result are
        // dropped.
        hits = sources.map { source -> source to source.flatSearch(query.value).map { it.copy(screen = source.screen) } }
            .filter { it.second.isNotEmpty() }
    }
    Column {
        // A chosen hit is traced back to the first bucket whose list contains it, by equality,
        // before it reaches onResult; a hit found in no bucket is ignored.
        PageSearchPanel(
            query = query.value,
            onQueryChange = { query.value = it },
            buckets = hits.map { (source, results) -> SearchBucket(source.categoryLabel, results) },
            onResult = { hit -> hits.firstOrNull { hit in it.second }?.let { onResult(it.first, hit) } },
            onDismiss = { onSearchPanelModeChange(SearchPanelMode.NONE) },
            title = strings.globalSearchTitle,
        )
        // Switches the panel to searching the current page only.
        TextButton(onClick = { onSearchPanelModeChange(SearchPanelMode.PAGE) }) { Text(strings.searchThisPageOnlyButton) }
    }
}
