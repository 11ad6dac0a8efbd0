/*
 * Key function that ignores its item and always returns null.
 */
package com.draroren.librarian.ui.screens.playlists

private object AddFromCatalogDialogNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
