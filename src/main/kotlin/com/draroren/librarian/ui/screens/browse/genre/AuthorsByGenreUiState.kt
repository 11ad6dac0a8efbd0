/*
 * Holds one snapshot of the authors-by-genre screen; the defaults describe a screen that has not
 * loaded yet, starting at page one and sorted by name ascending.
 */
package com.draroren.librarian.ui.screens.browse.genre

import androidx.compose.runtime.Immutable
import com.draroren.librarian.data.remote.dto.AuthorDto

/**
 * Tells Compose this state is not changed once built, so updates are made by copying it with new
 * values.
 */
@Immutable
data class AuthorsByGenreUiState(
    val authors: List<AuthorDto> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingJump: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val sortOrder: AuthorSortOrder = AuthorSortOrder.NAME_ASC,
    val hasMorePages: Boolean = true,
    val currentPage: Int = 1,
    val genreName: String = "",
    val pendingScrollToLetter: Char? = null,
    val isSearchVisible: Boolean = false,
)
