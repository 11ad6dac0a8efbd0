/*
 * Key function that returns null for every item passed in.
 */
package com.draroren.librarian.ui.screens.browse.series

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
