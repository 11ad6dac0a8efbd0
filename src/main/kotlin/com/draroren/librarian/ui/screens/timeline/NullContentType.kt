/*
 * A function that ignores its argument and always returns null.
 */
package com.draroren.librarian.ui.screens.timeline

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
