package ui.screen

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeAt<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size fails; null content types pass through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
