package ui.component

/** 搜索结果分桶：一个 label + 结果列表。 */
data class SearchBucket(
    val label: String,
    val results: List<SearchResult>,
)
