package com.draroren.librarian.domain.community

import com.draroren.librarian.data.remote.CommunityApi
import com.draroren.librarian.data.remote.dto.CommunityPeopleDto
import com.draroren.librarian.data.remote.dto.CommunityRecommendationDto
import com.draroren.librarian.data.remote.dto.CommunitySettingsDto
import com.draroren.librarian.data.remote.dto.MarkNotificationsReadRequestDto
import com.draroren.librarian.data.remote.dto.NotificationPreferencesDto
import com.draroren.librarian.data.remote.dto.SendRecommendationRequestDto
import com.draroren.librarian.data.remote.dto.SendRecommendationResponseDto
import com.draroren.librarian.data.remote.dto.SyncNotificationSummaryDto
import com.draroren.librarian.data.remote.dto.UpdateCommunitySettingsRequestDto
import com.draroren.librarian.data.remote.dto.UpdateRecommendationRequestDto
import com.draroren.librarian.data.remote.dto.UserNotificationDto
import com.draroren.librarian.util.ApiBaseUrl
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns community-mode state, recommendations, settings and the notification stream.
 *
 * Without a session the mode is [CommunityMode.UNSUPPORTED]; otherwise it comes from the
 * server capabilities.
 *
 * Notification cursors are stored per server key. When no cursor is stored yet, the first
 * summary or fetch only records the cursor and shows nothing.
 */
class CommunityRepository(
    private val api: CommunityApi,
    private val cursorStore: CommunityNotificationCursorStore,
    private val hasSession: suspend () -> Boolean,
    private val presenterProvider: () -> CommunityNotificationPresenter? = { null },
    /** Stable identity of the current server URL; the notification cursor is scoped to it. */
    private val serverKey: () -> String = { ApiBaseUrl.get() },
) {
    private val _state = MutableStateFlow(CommunityState())
    val state: StateFlow<CommunityState> = _state.asStateFlow()
    private val notificationMutex = Mutex()

    /** Resolves the current community mode from capabilities (or the no-session gate). */
    suspend fun refreshStatus(): CommunityMode {
        val mode = if (!hasSession()) {
            CommunityMode.UNSUPPORTED
        } else {
            // A failed capabilities call returns the previous mode straight from the function,
            // leaving the state unchanged, so a network error never downgrades the mode.
            api.getCapabilities()
                .map { CommunityMode.from(it.community) }
                .getOrElse { return _state.value.mode }
        }
        // The unread count only has meaning in FULL mode; any other mode clears it to 0.
        _state.update { current -> current.copy(mode = mode, unreadCount = if (mode == CommunityMode.FULL) current.unreadCount else 0) }
        return mode
    }

    suspend fun people(): Result<CommunityPeopleDto> = api.getPeople()

    suspend fun recommend(
        serverBookId: Int,
        audience: RecommendationAudience,
        message: String?,
    ): Result<SendRecommendationResponseDto> {
        // Sorted so the audience ordering is deterministic.
        val request = SendRecommendationRequestDto(
            recipientIds = audience.userIds.sorted(),
            groupIds = audience.groupIds.sorted(),
            everyone = audience.everyone,
            message = message?.trim()?.ifEmpty { null },
        )
        return api.sendRecommendation(serverBookId, request)
    }

    suspend fun inbox(): Result<List<CommunityRecommendationDto>> = api.getInbox()

    suspend fun sent(): Result<List<CommunityRecommendationDto>> = api.getSent()

    /** Records a reaction and/or reply and marks it viewed. Returns the updated recommendation. */
    suspend fun respond(
        recommendationId: Int,
        reaction: RecommendationReaction?,
        reply: String?,
    ): Result<CommunityRecommendationDto> = api.updateRecommendation(
        recommendationId,
        UpdateRecommendationRequestDto(
            seen = true,
            reaction = reaction?.wireValue,
            reply = reply?.trim()?.ifEmpty { null },
        ),
    ).map { it.recommendation }

    // Unlike respond, this sends only the dismissed flag and does not set viewed.
    suspend fun dismiss(recommendationId: Int): Result<CommunityRecommendationDto> =
        api.updateRecommendation(recommendationId, UpdateRecommendationRequestDto(dismissed = true))
            .map { it.recommendation }

    // --- Settings & preferences ------------------------------------------------------------

    suspend fun settings(): Result<CommunitySettingsDto> = api.getSettings()

    suspend fun setShareProgress(enabled: Boolean): Result<CommunitySettingsDto> =
        api.updateSettings(UpdateCommunitySettingsRequestDto(shareProgress = enabled))

    suspend fun notificationPreferences(): Result<Map<String, NotificationDelivery>> =
        api.getNotificationPreferences().map { dto -> dto.toDeliveries() }

    // Only the one changed type is sent; the response is mapped back to the full per-type map.
    suspend fun setNotificationPreference(type: String, delivery: NotificationDelivery): Result<Map<String, NotificationDelivery>> =
        api.updateNotificationPreferences(
            NotificationPreferencesDto(preferences = mapOf(type to delivery.wireValue)),
        ).map { it.toDeliveries() }

    // --- Notifications ---------------------------------------------------------------------

    /** Marks all notifications read and takes over the server's unread count. */
    suspend fun markAllRead() {
        // On failure the local unread count is left as it was.
        api.markNotificationsRead(MarkNotificationsReadRequestDto(all = true))
            .onSuccess { response -> _state.update { it.copy(unreadCount = response.unreadCount) } }
            .onFailure { Napier.w("Failed to mark notifications read", it, tag = TAG) }
    }

    /**
     * Applies a sync summary to the state and, when its cursor is ahead of the stored one,
     * fetches the new notifications.
     */
    suspend fun onSyncSummary(summary: SyncNotificationSummaryDto?) {
        summary ?: return
        // Receiving a summary implies the server supports community, so the mode is forced to
        // FULL.
        _state.update { it.copy(mode = CommunityMode.FULL, unreadCount = summary.unread) }
        val key = serverKey()

        val stored = cursorStore.read(key)
        if (stored == null) {
            // First summary for this server: remember the cursor without showing past notifications.
            cursorStore.write(key, summary.cursor)
            return
        }
        // An equal or older cursor means nothing new; only a strictly greater one triggers a
        // fetch.
        if (summary.cursor <= stored) return

        // The fetch reads the stored cursor again under its own lock rather than reusing this one.
        fetchNewNotifications()
    }

    /**
     * Pages through notifications after the stored cursor of the current server, advances the
     * cursor and presents the unread ones whose delivery is SHOW. Nothing is presented when no
     * cursor was stored before. Serialized by a mutex. Returns the number of notifications to show.
     */
    suspend fun fetchNewNotifications(): Int = notificationMutex.withLock {
        val key = serverKey()
        val startCursor = cursorStore.read(key)
        // With no stored cursor, reading starts at 0. Those notifications only establish the
        // cursor and are not shown (see the startCursor check below).
        var cursor = startCursor ?: 0L
        var fetched = false
        val collected = mutableListOf<UserNotificationDto>()
        var pagesLeft = MAX_PAGES_PER_FETCH
        // Post-decrement runs the body at most MAX_PAGES_PER_FETCH times: 5 pages of 50 gives up
        // to 250 notifications per call.
        while (pagesLeft-- > 0) {
            val result = runCatching { api.getNotifications(cursor, PAGE_SIZE) }
                .onFailure { Napier.w("Failed to fetch notifications", it, tag = TAG) }
                .getOrNull() ?: break
            fetched = true
            collected += result.notifications
            // maxOf keeps the cursor from moving backwards if a page reports a lower cursor than
            // the one requested.
            cursor = maxOf(cursor, result.cursor)
            // Each page overwrites the unread count, so the last page read wins.
            _state.update { it.copy(unreadCount = result.unreadCount) }
            if (!result.hasMore) break
        }
        // A failed first page leaves the cursor untouched; a partial multi-page fetch still
        // advances past what was seen.
        if (!fetched) return@withLock 0
        // The cursor is saved before anything is presented. Notifications skipped because no
        // presenter exists are therefore not shown again later.
        cursorStore.write(key, cursor)
        // Cursor only seeded on the first fetch for this server, so nothing is presented.
        if (startCursor == null) return@withLock 0
        val showable = notificationsToShow(collected)
        // A null presenter skips presenting, but the count of showable notifications is still
        // returned.
        if (showable.isNotEmpty()) presenterProvider()?.present(showable)
        showable.size
    }

    // Every known type gets an entry, and a type missing from the DTO goes through fromWire(null).
    // Server keys outside ALL are dropped.
    private fun NotificationPreferencesDto.toDeliveries(): Map<String, NotificationDelivery> =
        CommunityNotificationTypes.ALL.associateWith { type ->
            NotificationDelivery.fromWire(preferences[type])
        }

    companion object {
        private const val TAG = "CommunityRepository"
        const val PAGE_SIZE = 50
        /** Bounds the pages read per fetch; the rest is picked up by a later fetch. */
        const val MAX_PAGES_PER_FETCH = 5

        /** Unread notifications whose (server-provided) delivery policy allows showing. */
        fun notificationsToShow(
            notifications: List<UserNotificationDto>,
        ): List<UserNotificationDto> =
            notifications.filter { it.readAt == null && NotificationDelivery.fromWire(it.delivery) == NotificationDelivery.SHOW }
    }
}
