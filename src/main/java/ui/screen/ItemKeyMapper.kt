package ui.screen

/** Mappe un index vers la clé de l'élément. */
internal class ItemKeyMapper(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
