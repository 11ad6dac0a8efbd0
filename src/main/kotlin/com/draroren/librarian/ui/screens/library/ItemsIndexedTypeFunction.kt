/*
 * Returns a null content type for every valid position in the list.
 */
package com.draroren.librarian.ui.screens.library

class ItemsIndexedTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
