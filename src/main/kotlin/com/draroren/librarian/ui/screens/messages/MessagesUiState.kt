package com.draroren.librarian.ui.screens.messages

import androidx.compose.runtime.Immutable

import com.draroren.librarian.data.remote.dto.CommunityPersonDto
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.MessagingCapabilities

@Immutable
data class MessagesUiState(
    val received: List<HistoryEntry> = emptyList(),
    val unreadOnly: Boolean = false,
    val unreadCount: Int = 0,
    val isRefreshing: Boolean = false,
    val people: List<CommunityPersonDto> = emptyList(),
    val isSending: Boolean = false,
    val messaging: MessagingCapabilities = MessagingCapabilities.NONE,
    val error: String? = null,
) {
    /**
     * The rows currently shown (unread only when the view toggle is on).
     */
    val visible: List<HistoryEntry>
        get() = if (unreadOnly) received.filter(HistoryEntry::isUnreadMessage) else received
}
