/*
 * Adapts contentType to an index lookup, where index i yields contentType(items[i]).
 */
package ui.screen

internal fun ItemContentTypeLookup(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { i -> contentType(items[i]) }
