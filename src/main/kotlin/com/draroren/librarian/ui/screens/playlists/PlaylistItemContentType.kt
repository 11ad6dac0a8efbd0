/*
 * Turns a per-playlist content-type function into the index-based form, reading the playlist at
 * each position.
 */
package com.draroren.librarian.ui.screens.playlists

import com.draroren.librarian.data.remote.dto.PlaylistDto

internal class PlaylistItemContentType(
    private val contentType: (PlaylistDto) -> Any?,
    private val items: List<PlaylistDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
