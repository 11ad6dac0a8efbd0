/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.draroren.librarian.ui.screens.library.components.views

object FolderBrowserNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
