/*
 * Holds what the playlist detail screen shows: the playlist with its items and notes, loading and
 * refresh flags, an error message, and the catalog search query, results and loading flag.
 */
package com.draroren.librarian.ui.screens.playlists

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.PlaylistDto
import com.draroren.librarian.data.remote.dto.PlaylistItemDto
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.PlaylistNote

/**
 * Defaults give an empty, idle screen with no error and no search.
 */
@Immutable
data class PlaylistDetailUiState(
    val playlist: PlaylistDto? = null,
    val items: List<PlaylistItemDto> = emptyList(),
    val notes: List<PlaylistNote> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val catalogSearchQuery: String = "",
    val catalogSearchResults: List<Book> = emptyList(),
    val isCatalogSearchLoading: Boolean = false
)
