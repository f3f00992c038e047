/*
 * Turns key into an index lookup that returns key(items[i]) for index i.
 */
package ui.screen

internal fun ItemKeyLookup(key: (Any?) -> Any,
                           items: List<Any?>,
                          ): (Int) -> Any {
    return { i: Int -> key(items[i]) }
}
