/*
 * Request body choosing which notifications to mark read: listed ids, or all.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MarkNotificationsReadRequestDto(
    val ids: List<Long>? = null,
    val all: Boolean? = null
)
