/*
 * A key lambda that returns null for any item and ignores its argument.
 */
package com.draroren.librarian.ui.screens.library

object LibraryScreenItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
