/*
 * Decodes a JSON body whose "lists" array holds UserListDto entries.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent "lists" key decodes to an empty list.
 */
@Serializable
data class UserListsResponse(
    @SerialName("lists")
    val lists: List<UserListDto> = emptyList(),
)
