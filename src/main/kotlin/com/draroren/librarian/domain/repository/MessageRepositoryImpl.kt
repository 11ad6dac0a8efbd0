package com.draroren.librarian.domain.repository

import com.draroren.librarian.data.remote.MessageApi
import com.draroren.librarian.data.remote.MessageBox
import com.draroren.librarian.data.remote.dto.SendMessageRequestDto
import com.draroren.librarian.data.remote.dto.SyncMessageSummaryDto
import com.draroren.librarian.domain.community.CommunityHistoryStore
import com.draroren.librarian.domain.community.CommunityNotificationCursorStore
import com.draroren.librarian.domain.community.HistoryDirection
import com.draroren.librarian.domain.community.HistoryEntry
import com.draroren.librarian.domain.community.HistoryKind
import com.draroren.librarian.domain.community.MessageNotificationPresenter
import com.draroren.librarian.domain.community.MessagingCapabilities
import com.draroren.librarian.domain.community.toEntry
import com.draroren.librarian.util.ApiBaseUrl
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessageRepositoryImpl(
    private val api: MessageApi,
    private val store: CommunityHistoryStore,
    private val cursorStore: CommunityNotificationCursorStore,
    private val hasSession: suspend () -> Boolean,
    private val presenterProvider: () -> MessageNotificationPresenter? = { null },
    private val serverKey: () -> String = { ApiBaseUrl.get() },
) : MessageRepository {
    private val unreadCount = MutableStateFlow(0)
    private val pollMutex = Mutex()
    private val capabilityState = MutableStateFlow(MessagingCapabilities.NONE)

    private var capabilitiesServerKey: String? = null
    private var capabilitiesCheckedAtMs = 0L

    override val capabilities: StateFlow<MessagingCapabilities> = capabilityState.asStateFlow()

    override suspend fun currentCapabilities(): MessagingCapabilities {
        val key = serverKey()
        val now = PlatformTime.currentTimeMillis()
        if (
            capabilitiesServerKey == key &&
            now - capabilitiesCheckedAtMs < CAPABILITY_TTL_MS
        ) {
            return capabilityState.value
        }
        // Drop the old server's capabilities before fetching, so a failed fetch on a new server
        // reports NONE rather than stale flags.
        if (capabilitiesServerKey != key) {
            capabilityState.value = MessagingCapabilities.NONE
        }

        api.getCapabilities()
            .onSuccess { response ->
                capabilityState.value = MessagingCapabilities.fromTokens(response.capabilities)
                // The key and timestamp are stored only on success, so after a failure the next
                // call fetches again instead of waiting out the TTL.
                capabilitiesServerKey = key
                capabilitiesCheckedAtMs = now
            }
            .onFailure { error -> Napier.w("Failed to read messaging capabilities", error, TAG) }
        return capabilityState.value
    }

    override fun observeUnreadCount(): Flow<Int> = unreadCount.asStateFlow()

    override fun observeMessages(direction: HistoryDirection): Flow<List<HistoryEntry>> =
        store.observe(serverKey(), direction).map { entries ->
            entries.filter { it.kind == HistoryKind.MESSAGE }
        }

    override suspend fun refresh(): Result<Unit> {
        // Without a session, refresh reports success rather than an error.
        if (!hasSession()) return Result.success(Unit)
        if (!currentCapabilities().enabled) return Result.success(Unit)

        var failure: Throwable? = null
        val key = serverKey()
        MessageBox.entries.forEach { box ->
            val direction = if (box == MessageBox.SENT) {
                HistoryDirection.SENT
            } else {
                HistoryDirection.RECEIVED
            }
            api.getHistory(box, page = 1, perPage = PAGE_SIZE)
                .onSuccess { response ->
                    store.upsert(key, response.data.map { it.toEntry(direction) })
                    if (box == MessageBox.RECEIVED) {
                        unreadCount.value = response.meta.unread
                    }
                }
                .onFailure { error ->
                    Napier.w("Failed to refresh ${box.wireValue} messages", error, TAG)
                    // Keep the first failure; later boxes are still refreshed.
                    if (failure == null) failure = error
                }
        }
        return failure?.let { Result.failure(it) } ?: Result.success(Unit)
    }

    // The mutex keeps polls one at a time, so two of them cannot read the same cursor and present
    // the same messages twice.
    override suspend fun poll(): Int = pollMutex.withLock {
        if (!hasSession()) return@withLock 0
        if (!currentCapabilities().enabled) return@withLock 0
        val key = serverKey()
        val cursorKey = cursorKey(key)
        val previous = cursorStore.read(cursorKey)
        val response = api.getHistory(MessageBox.RECEIVED, page = 1, perPage = PAGE_SIZE)
            .getOrElse { error ->
                Napier.w("Failed to poll messages", error, TAG)
                return@withLock 0
            }
        store.upsert(key, response.data.map { it.toEntry(HistoryDirection.RECEIVED) })
        unreadCount.value = response.meta.unread
        // The cursor never moves backward. It becomes the larger of the newest id on this page and
        // the stored value. With a stored 40 and page ids up to 37 it stays 40. With no stored
        // value and an empty page it becomes 0, which still counts as seeded.
        cursorStore.write(
            cursorKey,
            maxOf(response.data.maxOfOrNull { it.id }?.toLong() ?: previous ?: 0L, previous ?: 0L),
        )
        // Without a stored cursor this run only seeds it, so nothing is notified.
        if (previous == null) return@withLock 0

        // Only messages newer than the cursor that are still unread are notified, so ones already
        // read elsewhere are not shown again.
        val fresh = response.data
            .filter { it.id > previous && it.readAt == null }
            .map { it.toEntry(HistoryDirection.RECEIVED) }
        if (fresh.isNotEmpty()) {
            presenterProvider()?.present(fresh)
        }
        fresh.size
    }

    override suspend fun onSyncSummary(summary: SyncMessageSummaryDto?) {
        if (summary == null) return
        if (!currentCapabilities().enabled) return
        unreadCount.value = summary.unread
        val cursorKey = cursorKey(serverKey())
        val previous = cursorStore.read(cursorKey)
        // Like poll, the first summary only seeds the cursor and triggers no notification.
        if (previous == null) {
            cursorStore.write(cursorKey, summary.cursor)
            return
        }
        // A summary cursor that is not newer than the stored one means nothing new, so no poll is
        // made.
        if (summary.cursor <= previous) return
        poll()
    }

    override suspend fun send(recipientId: Int, subject: String?, body: String): Result<Unit> {
        if (!currentCapabilities().direct) {
            return Result.failure(
                UnsupportedOperationException("This server does not support messaging other users"),
            )
        }
        // The refresh after sending has its result ignored, so the send succeeds even if the
        // refresh fails.
        return api.sendMessage(
            SendMessageRequestDto(
                body = body.trim(),
                subject = subject?.trim()?.takeIf { it.isNotEmpty() },
                recipientId = recipientId,
            ),
        )
            .onSuccess { refresh() }
            .map { }
            .onFailure { error -> Napier.w("Failed to send message", error, TAG) }
    }

    override suspend fun markAsRead(remoteId: Int): Result<Unit> =
        api.acknowledgeMessage(remoteId)
            .onSuccess {
                store.markMessageRead(
                    serverKey = serverKey(),
                    remoteId = remoteId,
                    readAtMs = PlatformTime.currentTimeMillis(),
                )
                // This local decrement stops at zero, and the next refresh or poll replaces it
                // with the server's count.
                unreadCount.update { count -> if (count > 0) count - 1 else 0 }
            }
            .onFailure { error -> Napier.w("Failed to mark message $remoteId as read", error, TAG) }

    // Cursors are kept per server, so switching servers does not reuse another server's position.
    private fun cursorKey(serverKey: String) = "messages:$serverKey"

    private companion object {
        const val TAG = "MessageRepository"
        const val PAGE_SIZE = 50
        /**
         * 10 minutes is 600,000 ms.
         */
        const val CAPABILITY_TTL_MS = 10 * 60 * 1_000L
    }
}
