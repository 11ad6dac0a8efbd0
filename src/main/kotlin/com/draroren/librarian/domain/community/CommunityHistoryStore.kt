/*
 * Persists history entries per server key, exposes them as a flow per direction, and tracks
 * message read state and unread counts.
 */
package com.draroren.librarian.domain.community

import kotlinx.coroutines.flow.Flow

interface CommunityHistoryStore {
    fun observe(serverKey: String, direction: HistoryDirection): Flow<List<HistoryEntry>>
    fun upsert(serverKey: String, entries: List<HistoryEntry>)
    fun markMessageRead(serverKey: String, remoteId: Int, readAtMs: Long)
    fun unreadMessageCount(serverKey: String): Int
}
