package ui.screen

/** Type de contenu par défaut : aucun, quel que soit l'élément. */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own content type.
     */
    override fun invoke(it: Any?): Any? = null
}
