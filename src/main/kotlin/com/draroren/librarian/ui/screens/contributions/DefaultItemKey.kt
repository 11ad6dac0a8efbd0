/*
 * A key function that returns null for every item, whatever its value.
 */
package com.draroren.librarian.ui.screens.contributions

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
