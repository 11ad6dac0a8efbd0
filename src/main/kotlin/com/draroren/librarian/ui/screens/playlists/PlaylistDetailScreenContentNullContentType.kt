/*
 * Content-type function that ignores its item and always yields null.
 */
package com.draroren.librarian.ui.screens.playlists

private object PlaylistDetailScreenContentNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
