package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.remote.dto.SyncMessageSummaryDto
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.MessagingCapabilities
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Local message cache + read state.
 */
interface MessageRepository {

    /**
     * A StateFlow always holds a value, so collectors get the current capabilities at once.
     */
    val capabilities: StateFlow<MessagingCapabilities>
    suspend fun currentCapabilities(): MessagingCapabilities

    fun observeUnreadCount(): Flow<Int>
    fun observeMessages(direction: HistoryDirection): Flow<List<HistoryEntry>>

    /** Reload messages from the server. */
    suspend fun refresh(): Result<Unit>

    /** Poll for messages. */
    suspend fun poll(): Int

    /** Apply the message summary from a sync response. */
    suspend fun onSyncSummary(summary: SyncMessageSummaryDto?)

    /**
     * Subject may be null while body may not; failure is reported in the returned Result.
     */
    suspend fun send(recipientId: Int, subject: String?, body: String): Result<Unit>

    /** Mark a message as read. */
    suspend fun markAsRead(remoteId: Int): Result<Unit>
}
