package ui.screen

/** Type de contenu par défaut : aucun, quel que soit l'élément. */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Gives a null key for every item, whatever it is.
     */
    val value: (Any) -> Nothing? = { _: Any -> null }

    /**
     * Returns null for every item, so no item gets its own content type.
     */
    override fun invoke(it: Any?): Any? = null
}
