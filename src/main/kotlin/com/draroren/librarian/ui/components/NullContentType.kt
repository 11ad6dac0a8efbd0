/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.draroren.librarian.ui.components

object NullContentType : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?): Any? {
        return null
    }
}
