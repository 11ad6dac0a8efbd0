/*
 * Immutable snapshot of a paged, searchable user list, where page starts at 1 and total at zero.
 */
package com.draroren.librarian.domain.admin

import com.draroren.librarian.data.remote.dto.AdminUserDto

data class AdminUsersState(
    val isLoading: Boolean = false,
    val users: List<AdminUserDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val search: String = "",
    val error: String? = null,
)
