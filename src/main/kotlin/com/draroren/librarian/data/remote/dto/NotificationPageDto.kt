/*
 * Holds one decoded page of user notifications with paging and unread-count fields; every field
 * has a default, so missing JSON keys decode to empty, zero or false.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationPageDto(
    val notifications: List<UserNotificationDto> = emptyList(),
    val cursor: Long = 0L,
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("unread_count") val unreadCount: Int = 0,
)
