package ui.screen

internal object DefaultItemKey {
    /**
     * Gives a null key for every item, whatever it is.
     */
    val value: (Any) -> Nothing? = { _: Any -> null }
}
