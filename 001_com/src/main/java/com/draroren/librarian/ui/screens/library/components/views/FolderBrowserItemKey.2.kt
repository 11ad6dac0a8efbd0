package com.draroren.librarian.ui.screens.library.components.views

/**
 * Returns null for every item, since Void? admits no other value.
 */
object FolderBrowserItemKey : (Any?) -> Void? {
	override fun invoke(it: Any?): Void? { return null }
}
