/*
 * Holds a result's id and summary; the secondary id and screen are optional and default to null.
 */
package ui.component

import unnamed.Screen

data class SearchResult(
    val id: Int,
    val summary: String,
    val secondaryId: Int? = null,
    val screen: Screen? = null,
)
