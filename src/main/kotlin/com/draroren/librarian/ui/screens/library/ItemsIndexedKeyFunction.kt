/*
 * Wraps a key function so a list position alone yields that item's key.
 */
package com.draroren.librarian.ui.screens.library

class ItemsIndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
