/*
 * Maps a list index to the content type of items[index] through contentType.
 */
package ui.screen

import model.Loan

private class ItemContentTypeAt(
    private val contentType: (Loan) -> Any?,
    private val items: List<Loan>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
