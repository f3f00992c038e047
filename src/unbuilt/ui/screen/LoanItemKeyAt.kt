/*
 * Maps a list index to the key of items[index] through key.
 */
package ui.screen

import model.Loan

private class ItemKeyAt(
    private val key: (Loan) -> Any,
    private val items: List<Loan>,
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
