/*
 * Wraps one UserListDto under a "list" key for kotlinx serialization.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserListResponse(
    val list: UserListDto
)
