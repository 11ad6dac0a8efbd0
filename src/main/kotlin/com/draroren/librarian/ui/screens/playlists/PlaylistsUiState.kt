/*
 * Immutable state of the playlists screen: loaded playlists, loading and refresh flags, an
 * optional error, and create-dialog visibility.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.PlaylistDto

@Immutable
data class PlaylistsUiState(
    val playlists: List<PlaylistDto> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val showCreateDialog: Boolean = false,
)
