/*
 * Decodes a group's id, name and tags with kotlinx.serialization; missing keys become null or an
 * empty list.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupTagsDto(
    @SerialName("groupId")
    val groupId: Int? = null,
    @SerialName("groupName")
    val groupName: String? = null,
    @SerialName("tags")
    val tags: List<String> = emptyList()
)
