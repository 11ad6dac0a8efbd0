/*
 * Turns a per-playlist key function into an index-based one, so each key comes from the playlist
 * at that position.
 */
package com.draroren.librarian.ui.screens.playlists

import com.draroren.librarian.data.remote.dto.PlaylistDto

internal class PlaylistItemKey(
    private val key: (PlaylistDto) -> Any,
    private val items: List<PlaylistDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
