/*
 * A key function that returns null for every item.
 */
package com.draroren.librarian.ui.screens.skins

internal object NoItemKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
