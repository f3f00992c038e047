package ui.component

/**
 * Matches [query] (trimmed, two characters at least) against each field of [items], case-insensitively.
 * One bucket per field that matched, in the order of [fields]; an item matching on several fields
 * shows in each of their buckets.
 */
fun <T> searchBuckets(
    items: List<T>,
    query: String,
    idOf: (T) -> Int,
    summaryOf: (T) -> String,
    fields: List<SearchField<T>>,
): List<SearchBucket> {
    val q = query.trim()
    if (q.length < 2) return emptyList()
    return fields.mapNotNull { field ->
        items.filter { field.extractor(it)?.contains(q, ignoreCase = true) == true }
            .takeIf { it.isNotEmpty() }
            ?.let { hits -> SearchBucket(field.bucketLabel, hits.map { SearchResult(idOf(it), summaryOf(it)) }) }
    }
}

/** The same matches as [searchBuckets], each item once, in the order of [items]. */
fun <T> searchFlat(
    items: List<T>,
    query: String,
    idOf: (T) -> Int,
    summaryOf: (T) -> String,
    fields: List<SearchField<T>>,
): List<SearchResult> {
    val q = query.trim()
    if (q.length < 2) return emptyList()
    return items.filter { item -> fields.any { it.extractor(item)?.contains(q, ignoreCase = true) == true } }
        .map { SearchResult(idOf(it), summaryOf(it)) }
}
