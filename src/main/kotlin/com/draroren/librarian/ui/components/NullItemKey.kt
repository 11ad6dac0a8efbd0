/*
 * Ignores its argument and always returns null, whatever item is given.
 */
package com.draroren.librarian.ui.components

private object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
