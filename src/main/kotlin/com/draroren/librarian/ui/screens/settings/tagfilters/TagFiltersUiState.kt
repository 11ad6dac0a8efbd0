/*
 * Immutable snapshot of the tag-filters settings screen: loading flag, fetched filters and
 * optional error message.
 */
package com.draroren.librarian.ui.screens.settings.tagfilters

import androidx.compose.runtime.Immutable

import com.draroren.librarian.data.remote.dto.TagFilterDto

@Immutable
data class TagFiltersUiState(
    val isLoading: Boolean = false,
    val tagFilters: List<TagFilterDto> = emptyList(),
    val error: String? = null
)
