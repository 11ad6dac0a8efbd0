/*
 * Holds the community mode and unread count, defaulting to UNSUPPORTED with zero unread.
 */
package com.draroren.librarian.domain.community

data class CommunityState(
    val mode: CommunityMode = CommunityMode.UNSUPPORTED,
    val unreadCount: Int = 0,
)
