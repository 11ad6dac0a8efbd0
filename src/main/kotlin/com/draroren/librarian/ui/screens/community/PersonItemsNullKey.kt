/*
 * Key function that returns null for every item, whatever it is.
 */
package com.draroren.librarian.ui.screens.community

internal object PersonItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
