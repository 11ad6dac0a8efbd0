/*
 * Immutable UI state for the genre list: the fetched genres plus loading, refreshing and error
 * flags.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.GenreDto

@Immutable
data class GenreListUiState(
    val genres: List<GenreDto> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
)
