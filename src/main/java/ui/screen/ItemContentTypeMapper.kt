package ui.screen

/** Mappe un index vers le type de contenu de l'élément. */
internal class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the result may be null, as given by contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
