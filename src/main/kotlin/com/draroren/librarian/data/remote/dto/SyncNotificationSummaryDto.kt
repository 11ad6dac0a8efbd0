/*
 * Notification sync summary; absent keys give unread 0 and cursor 0.
 */
package com.draroren.librarian.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncNotificationSummaryDto(
    val unread: Int = 0,
    val cursor: Long = 0L,
)
