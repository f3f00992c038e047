/*
 * Pairs a bucket label with a function that reads an optional string from each item of type T.
 */
package ui.component

data class SearchField<T>(
    val bucketLabel: String,
    val extractor: (T) -> String?,
)
