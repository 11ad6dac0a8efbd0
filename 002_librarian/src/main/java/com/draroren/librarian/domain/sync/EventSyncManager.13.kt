package com.draroren.librarian.domain.sync

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.SyncEventsRequest
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier

class EventSyncManager(
    private val bookApi: BookApi,
) : SyncStatusProvider {

    companion object {
        private const val CURSOR_OVERLAP_MS = 60_000L
        private const val FIRST_SYNC_WINDOW_MS = 30L * 24 * 60 * 60 * 1000 // 30 days
    }

    /**
     * Pull remote events from the backend (no local events to push).
     * Pages through the results, then stores the server timestamp as the new sync cursor.
     */
    private suspend fun pullRemoteEvents(
        syncBackendId: String,
        syncCursor: Long,
        apiBaseUrl: String? = null,
        authToken: String? = null,
    ): Int {
        var totalPulled = 0
        // A zero cursor means no earlier sync, so the first pull reaches back 30 days, or
        // 2,592,000,000 ms.
        var currentSyncAfter = if (syncCursor == 0L) {
            PlatformTime.currentTimeMillis() - FIRST_SYNC_WINDOW_MS
        } else {
            // Stepping back 60 seconds re-requests events near the old cursor, so pages may repeat
            // events already held.
            syncCursor - CURSOR_OVERLAP_MS
        }

        while (true) {
            Napier.i("Pulling remote events, syncAfter=$currentSyncAfter", tag = "EventSyncManager")

            val request = SyncEventsRequest(
                events = emptyList(),
                lastSyncedAt = currentSyncAfter,
                syncAfter = currentSyncAfter,
            )

            val responseResult = bookApi.syncEvents(request, apiBaseUrl, authToken)
            if (responseResult.isFailure) {
                val error = responseResult.exceptionOrNull()
                Napier.e("Pull failed: ${error?.message}", error, tag = "EventSyncManager")
                throw error ?: Exception("Pull failed")
            }

            val response = responseResult.getOrThrow()
            Napier.i(
                "Pull response: remoteEvents=${response.remoteEvents.size}, hasMore=${response.hasMore}",
                tag = "EventSyncManager",
            )

            val insertedCount = ingestRemoteEvents(response.remoteEvents)
            totalPulled += insertedCount
            notifyBadges(response.badgesEarned)
            syncCommunityNotifications(response.notifications)
            syncMessages(response.messages)

            if (!response.hasMore) {
                // The cursor is written only after the final page, so a failure on any page leaves
                // the old cursor and the next run repeats the whole pull.
                updateEventSyncCursor(syncBackendId, response.serverTimestamp)
                break
            }

            // Without a next position from the server, paging resumes from its timestamp.
            currentSyncAfter = response.nextSyncAfter ?: response.serverTimestamp
        }

        return totalPulled
    }
}
