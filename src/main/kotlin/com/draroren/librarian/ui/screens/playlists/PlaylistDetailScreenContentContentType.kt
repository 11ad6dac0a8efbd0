/*
 * Resolves a list index to the content type of the playlist item at that index; an out-of-range
 * index throws.
 */
package com.draroren.librarian.ui.screens.playlists

import com.draroren.librarian.data.remote.dto.PlaylistItemDto

private class PlaylistDetailScreenContentContentType(
    private val items: List<PlaylistItemDto>,
    private val contentType: (PlaylistItemDto) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
