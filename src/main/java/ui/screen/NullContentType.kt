/*
 * Function object that ignores its argument and always returns null.
 */
package ui.screen

private object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
