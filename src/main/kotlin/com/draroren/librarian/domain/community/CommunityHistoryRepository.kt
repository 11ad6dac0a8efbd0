/*
 * Refreshes community history from the server. Each message box and both recommendation lists are
 * fetched in turn, each item is converted to a HistoryEntry with a direction, and the entries are
 * upserted into the store under one server key. The observe method then reads them back from the
 * store per direction. Refresh succeeds when at least one fetch stored data.
 */
package com.draroren.librarian.domain.community

import com.draroren.librarian.data.remote.CommunityApi
import com.draroren.librarian.data.remote.MessageApi
import com.draroren.librarian.data.remote.MessageBox
import com.draroren.librarian.util.ApiBaseUrl
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow

class CommunityHistoryRepository(
    private val messageApi: MessageApi,
    private val communityApi: CommunityApi,
    private val store: CommunityHistoryStore,
    private val hasSession: suspend () -> Boolean,
    private val messagingEnabled: suspend () -> Boolean = { true },
    private val serverKey: () -> String = { ApiBaseUrl.get() },
) {
    fun observe(direction: HistoryDirection): Flow<List<HistoryEntry>> =
        store.observe(serverKey(), direction)

    suspend fun refresh(): Result<Unit> {
        // Without a session nothing is fetched, and the call still reports success.
        if (!hasSession()) return Result.success(Unit)
        // Read once, so every upsert in this pass lands under the same server key.
        val key = serverKey()
        var refreshed = false
        var failure: Throwable? = null

        val includeMessages = messagingEnabled()
        // The predicate ignores the box, so this keeps all boxes or none.
        val boxes = MessageBox.entries.filter { includeMessages }
        boxes.forEach { box ->
            val direction = if (box == MessageBox.SENT) {
                HistoryDirection.SENT
            } else {
                HistoryDirection.RECEIVED
            }
            // Only the first page is fetched, so each box yields at most PAGE_SIZE messages.
            messageApi.getHistory(box = box, page = 1, perPage = PAGE_SIZE)
                .onSuccess { response ->
                    store.upsert(key, response.data.map { it.toEntry(direction) })
                    refreshed = true
                }
                // Keep the first message failure as the reported cause.
                .onFailure { failure = failure ?: it }
        }

        communityApi.getInbox(includeResolved = true)
            .onSuccess { recommendations ->
                store.upsert(key, recommendations.map { it.toEntry(HistoryDirection.RECEIVED) })
                refreshed = true
            }
            .onFailure { Napier.d("Recommendation inbox history unavailable", it, TAG) }

        communityApi.getSent()
            .onSuccess { recommendations ->
                store.upsert(key, recommendations.map { it.toEntry(HistoryDirection.SENT) })
                refreshed = true
            }
            .onFailure { Napier.d("Sent recommendation history unavailable", it, TAG) }

        return if (refreshed) {
            Result.success(Unit)
        } else {
            // If both message boxes and both recommendation calls fail, the first message error is
            // returned. With messaging off, the fallback exception is returned instead.
            Result.failure(failure ?: IllegalStateException("History unavailable"))
        }
    }

    private companion object {
        private const val TAG = "CommunityHistory"
        private const val PAGE_SIZE = 100
    }
}
