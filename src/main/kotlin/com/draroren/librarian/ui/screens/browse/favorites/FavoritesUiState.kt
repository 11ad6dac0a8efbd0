/*
 * Holds the favorites screen state: favorite authors and series, a loading flag and an optional
 * error message, all defaulting to empty, idle and error-free.
 */
package com.draroren.librarian.ui.screens.browse.favorites

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.AuthorDto
import com.draroren.librarian.data.remote.dto.SeriesDto

/**
 * Promises Compose that an instance never changes after creation, letting it skip recomposition
 * when an equal state arrives.
 */
@Immutable
data class FavoritesUiState(
    val favoriteAuthors: List<AuthorDto> = emptyList(),
    val favoriteSeries: List<SeriesDto> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
