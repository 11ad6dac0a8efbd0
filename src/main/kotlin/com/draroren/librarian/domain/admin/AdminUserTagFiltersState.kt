/*
 * Immutable snapshot of one user's tag filters, with a loading flag and an optional error.
 */
package com.draroren.librarian.domain.admin

import com.draroren.librarian.data.remote.dto.TagFilterDto

data class AdminUserTagFiltersState(
    val userId: String = "",
    val isLoading: Boolean = false,
    val tagFilters: List<TagFilterDto> = emptyList(),
    val error: String? = null,
)
