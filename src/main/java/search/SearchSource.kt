/*
 * Pairs a screen and category with two suspending query searches, one returning buckets, one a
 * flat result list.
 */
package search

import model.AppCategory
import ui.component.SearchBucket
import ui.component.SearchResult
import unnamed.Screen

data class SearchSource(
    val screen: Screen,
    val category: AppCategory,
    val categoryLabel: String,
    val bucketedSearch: suspend (query: String) -> List<SearchBucket>,
    val flatSearch: suspend (query: String) -> List<SearchResult>
)
