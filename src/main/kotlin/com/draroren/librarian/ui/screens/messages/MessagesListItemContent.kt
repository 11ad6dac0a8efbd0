package com.draroren.librarian.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.draroren.librarian.domain.community.HistoryEntry

private class MessagesListItemContent(
    private val items: List<HistoryEntry>,
    private val onMessageClick: (HistoryEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Keyed on the callback and the entry so the row gets a stable lambda and is rebuilt only
        // when either changes.
        val onClick = remember(onMessageClick, entry) { { onMessageClick(entry) } }
        MessageListItem(entry, onClick)
        HorizontalDivider()
    }
}
