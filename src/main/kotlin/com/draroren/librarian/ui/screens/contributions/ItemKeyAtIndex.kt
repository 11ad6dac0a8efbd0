/*
 * Maps an index to its item's key through the wrapped key function.
 */
package com.draroren.librarian.ui.screens.contributions

private class ItemKeyAtIndex(val key: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
