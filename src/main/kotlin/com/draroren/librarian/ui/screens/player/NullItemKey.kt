/*
 * A key function that returns null for every item it gets.
 */
package com.draroren.librarian.ui.screens.player

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
