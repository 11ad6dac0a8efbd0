/*
 * Draws one playlist row in a lazy list. It looks the playlist up by index, sends its id to the
 * click callback, and writes its id into the shared delete-target state.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draroren.librarian.data.remote.dto.PlaylistDto

internal class PlaylistItemContent(
    private val items: List<PlaylistDto>,
    private val onPlaylistClick: (Int) -> Unit,
    private val deleteTargetId: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val playlist = items[index]
        // Delete only stores the id in deleteTargetId and does not remove anything here.
        PlaylistCard(
            playlist = playlist,
            onClick = { onPlaylistClick(playlist.id) },
            onDeleteClick = { deleteTargetId.value = playlist.id }
        )
    }
}
