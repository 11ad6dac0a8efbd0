/*
 * Resolves a list index to the key derived for the playlist item at that position.
 */
package com.draroren.librarian.ui.screens.playlists

import com.draroren.librarian.data.remote.dto.PlaylistItemDto

private class PlaylistDetailScreenContentKey(
    private val items: List<PlaylistItemDto>,
    private val key: (PlaylistItemDto) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
