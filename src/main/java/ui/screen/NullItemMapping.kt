/*
 * Single shared function that maps any argument, including null, to null.
 */
package ui.screen

object NullItemMapping : Function1<Any?, Any?> {
    override fun invoke(it: Any?) = null
}
