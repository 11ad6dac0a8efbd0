package com.draroren.librarian.domain.sync

import com.draroren.librarian.data.remote.BookApi
import com.draroren.librarian.data.remote.dto.ListeningSessionReport
import com.draroren.librarian.data.remote.dto.SyncBookmarkItem
import com.draroren.librarian.data.remote.dto.SyncBookmarksRequest
import com.draroren.librarian.data.remote.dto.SyncPositionItem
import com.draroren.librarian.data.remote.dto.SyncPositionsRequest
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.domain.tracking.BadgeEventBus
import com.draroren.librarian.util.DeviceIdProvider
import com.draroren.librarian.util.NetworkStatusManager
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Manages syncing playback positions and bookmarks with the server.
 * Keeps a local queue of pending pushes and flushes it when online.
 *
 * Multi-device support:
 * - Pulls remote positions on sync
 * - Reports position conflicts returned by the server
 */
class PositionSyncManager(
    private val bookApi: BookApi,
    private val deviceIdProvider: DeviceIdProvider,
    private val settingsManager: SettingsManager,
    internal val networkStatusManager: NetworkStatusManager,
    private val badgeEventBus: BadgeEventBus? = null
) : SyncStatusProvider {
    companion object {
        private const val TAG = "PositionSyncManager"
    }

    /**
     * With SupervisorJob, a failure in one launched queue or observer coroutine does not cancel
     * its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Sync state flow for UI observation
    private val _syncState = MutableStateFlow(SyncState.IDLE)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    // Positions reported by other devices
    private val _remotePositionUpdates = MutableSharedFlow<DevicePosition>(extraBufferCapacity = 16)
    val remotePositionUpdates: SharedFlow<DevicePosition> = _remotePositionUpdates.asSharedFlow()

    // Conflicts detected during sync (local vs remote position)
    private val _syncConflicts = MutableSharedFlow<SyncConflict>(extraBufferCapacity = 16)
    val syncConflicts: SharedFlow<SyncConflict> = _syncConflicts.asSharedFlow()

    // Remote bookmarks pulled from the server during sync
    private val _remoteBookmarks = MutableSharedFlow<SyncBookmark>(extraBufferCapacity = 64)
    val remoteBookmarks: SharedFlow<SyncBookmark> = _remoteBookmarks.asSharedFlow()

    // Pending position update queue - positions waiting to be pushed
    private val pendingPositions = mutableListOf<SyncPositionItem>()
    private val pendingBookmarks = mutableListOf<SyncBookmarkItem>()

    // Listening sessions waiting to be reported
    private val pendingSessions = mutableListOf<ListeningSessionReport>()
    private val sessionsMutex = Mutex()

    // Guards for the pending queues and for overlapping full syncs
    private val positionsMutex = Mutex()
    private val bookmarksMutex = Mutex()
    private val syncMutex = Mutex()
    // Lets only one session flush send reports at a time
    private val sessionsFlushMutex = Mutex()

    // Set when a push or pull fails, read at the end of a full sync
    @Volatile
    private var syncFailed = false

    // Server timestamp of the position pull, saved after the bookmark pull has run
    private var pulledPositionsTimestamp: String? = null

    // Start times of local listening sessions not yet synced
    private val _unsyncedSessionStartTimes = MutableStateFlow<Set<Long>>(emptySet())
    /**
     * This is exposed as a read-only view of the state flow.
     */
    override fun getUnsyncedSessionStartTimes(): Flow<Set<Long>> = _unsyncedSessionStartTimes.asStateFlow()

    /**
     * This does nothing while offline, and it returns without syncing if a full sync is already
     * running.
     */
    override suspend fun retrySync() {
        if (networkStatusManager.isConnected()) {
            performFullSync()
        }
    }

    private var isStarted = false

    /**
     * Start observing settings and connectivity to trigger syncs
     */
    fun start() {
        // This guards against launching duplicate observers. stop() clears the flag so start() can
        // run again.
        if (isStarted) return
        isStarted = true

        // Observe settings for enable/disable changes
        scope.launch {
            // Each settings value is handled after the block for the previous one has finished, so
            // the sync's own lastSyncTimestamp write does not cut off a full sync in progress.
            settingsManager.settings.collect { settings ->
                if (settings.syncEnabled) {
                    val lastSync = settings.lastSyncTimestamp
                    if (lastSync.isBlank()) {
                        // Never synced before, do initial full sync
                        performFullSync()
                    } else {
                        // Check if last sync is older than 24 hours
                        try {
                            // This expects an ISO-8601 instant. Any parse failure falls into the
                            // catch below and forces a full sync.
                            val lastSyncInstant = Instant.parse(lastSync)
                            val now = Clock.System.now()
                            val elapsedMillis =
                                now.toEpochMilliseconds() - lastSyncInstant.toEpochMilliseconds()
                            // 24 * 60 * 60 * 1000 = 86,400,000 ms. Anything less than a day since
                            // the last sync triggers nothing here.
                            if (elapsedMillis > 24 * 60 * 60 * 1000L) {
                                performFullSync()
                            }
                        } catch (e: Exception) {
                            // Parse error, simply perform a sync to be safe
                            performFullSync()
                        }
                    }
                }
            }
        }

        // Observe network connectivity to flush pending pushes
        scope.launch {
            // If connectivity changes while a flush is running, that flush is cancelled and a new
            // value is evaluated.
            networkStatusManager.networkStatus.collectLatest { status ->
                if (settingsManager.settings.value.syncEnabled) {
                    flushOnConnected(status)
                }
            }
        }

        // Periodic sync every syncIntervalMinutes, restarted only when those settings change
        scope.launch {
            settingsManager.settings
                .distinctUntilChangedBy { it.autoSync to it.syncIntervalMinutes }
                .collectLatest { autoSyncLoop(it) }
        }
    }

    /**
     * Stop observing
     */
    fun stop() {
        isStarted = false
        // This cancels the children but not the scope, so a later start() can launch into it
        // again. Cancelling the scope itself would make it unusable.
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Perform a full sync: push pending, pull remote positions, pull sync bookmarks.
     * Guarded by a Mutex so that a sync started while another runs is skipped.
     */
    suspend fun performFullSync() {
        // tryLock does not wait. A second call while a sync holds the mutex returns at once, so
        // callers cannot assume a sync has finished when this returns.
        if (!syncMutex.tryLock()) {
            return
        }
        _syncState.value = SyncState.SYNCING
        syncFailed = false
        try {
            flushPendingPushes()
            pullPositions()
            pullBookmarks()
            _syncState.value = if (syncFailed) SyncState.ERROR else SyncState.IDLE
        } catch (e: CancellationException) {
            _syncState.value = SyncState.IDLE
            throw e
        } catch (e: Exception) {
            Napier.w("Full sync failed: ${e.message}", tag = TAG)
            _syncState.value = SyncState.ERROR
        } finally {
            // This is only reached after tryLock succeeded, so every unlock pairs with a lock held
            // by this call.
            syncMutex.unlock()
        }
    }

    /**
     * Queue a position update for syncing
     * Only the most recent update for each book is kept
     */
    fun queuePositionPush(
        bookId: Int,
        positionMs: Long,
        progressPercentage: Float,
        currentChapter: Int? = null,
        currentChapterName: String? = null,
        isFinished: Boolean = false,
        updatedAt: String
    ) {
        val syncItem = SyncPositionItem(
            bookId = bookId,
            positionMs = positionMs,
            progressPercentage = progressPercentage,
            currentChapter = currentChapter,
            currentChapterName = currentChapterName,
            isFinished = isFinished,
            updatedAt = updatedAt
        )

        // The caller returns before the item is queued. Items queued by separate calls are added
        // in whatever order their coroutines acquire the mutex.
        scope.launch {
            positionsMutex.withLock {
                // Remove older position for same book (keep most recent)
                pendingPositions.removeAll { it.bookId == bookId }
                pendingPositions.add(syncItem)
            }

            // If online, flush immediately
            if (networkStatusManager.isConnected()) {
                flushPendingPushes()
            }
        }
    }

    /**
     * Queue a bookmark for syncing
     */
    fun queueBookmarkPush(bookmark: SyncBookmarkItem) {
        scope.launch {
            bookmarksMutex.withLock {
                // Remove duplicate if already queued
                pendingBookmarks.removeAll { it.stringId == bookmark.stringId }
                pendingBookmarks.add(bookmark)
            }

            // If online, flush immediately
            if (networkStatusManager.isConnected()) {
                flushPendingPushes()
            }
        }
    }

    /**
     * Queue a listening session report for sending to the server.
     * Sessions are pushed immediately when online, queued when offline.
     */
    fun queueSessionReport(session: ListeningSessionReport) {
        scope.launch {
            sessionsMutex.withLock {
                // Sessions are not deduplicated. Each call adds one report.
                pendingSessions.add(session)
            }

            // If online, flush immediately
            if (networkStatusManager.isConnected()) {
                flushSessions()
            }
        }
    }

    /**
     * Flush all pending session, position and bookmark pushes to the server
     */
    internal suspend fun flushPendingPushes() {
        // Push sessions first
        flushSessions()
        flushPositions()
        flushBookmarks()
    }

    /**
     * Flush pending position updates
     */
    private suspend fun flushPositions() {
        try {
            // The queue is copied under the lock so the network call runs without holding it.
            // Items queued during the push stay for the next flush.
            val positionsSnapshot = positionsMutex.withLock {
                // This return leaves flushPositions itself, not just the lock block. An empty
                // queue sends no request and leaves the sync timestamp untouched.
                if (pendingPositions.isEmpty()) return
                pendingPositions.toList()
            }

            val payload = SyncPositionsRequest(positions = positionsSnapshot)

            bookApi.pushPositions(payload)
                .onSuccess { response ->
                    positionsMutex.withLock {
                        // Clear successfully synced positions
                        val syncedBookIds = response.synced.map { it.bookId }.toSet()
                        // Only book IDs listed in response.synced are dropped. Positions the
                        // server did not confirm remain queued.
                        pendingPositions.removeAll { it.bookId in syncedBookIds && it in positionsSnapshot }
                    }

                    // Emit conflicts detected
                    for (conflict in response.conflicts) {
                        _syncConflicts.emit(
                            SyncConflict(
                                bookId = conflict.bookId,
                                localPositionMs = conflict.localPositionMs,
                                remotePositionMs = conflict.remotePositionMs,
                                remoteDeviceId = conflict.remoteDeviceId,
                                remoteDeviceName = conflict.remoteDeviceName,
                                remoteUpdatedAt = conflict.remoteUpdatedAt
                            )
                        )
                    }
                }
                .onFailure { e ->
                    Napier.w("Position push failed: ${e.message}", tag = TAG)
                    syncFailed = true
                }
        } catch (e: Exception) {
            Napier.w("Position push exception: ${e.message}", tag = TAG)
            syncFailed = true
        }
    }

    /**
     * Flush pending bookmark updates
     */
    private suspend fun flushBookmarks() {
        try {
            val bookmarksSnapshot = bookmarksMutex.withLock {
                if (pendingBookmarks.isEmpty()) return
                pendingBookmarks.toList()
            }

            val payload = SyncBookmarksRequest(bookmarks = bookmarksSnapshot)

            bookApi.pushSyncBookmarks(payload)
                .onSuccess { response ->
                    bookmarksMutex.withLock {
                        // Clear successfully synced bookmarks
                        val syncedIds = response.synced.map { it.stringId }.toSet()
                        pendingBookmarks.removeAll { it.stringId in syncedIds && it in bookmarksSnapshot }
                    }

                    // Emit remote bookmarks returned by the server
                    for (remote in response.remote) {
                        _remoteBookmarks.emit(
                            SyncBookmark(
                                stringId = remote.stringId,
                                bookId = remote.bookId,
                                positionMs = remote.positionMs,
                                title = remote.title,
                                note = remote.note,
                                isAuto = remote.isAuto,
                                chapterNumber = remote.chapterNumber,
                                chapterTitle = remote.chapterTitle,
                                createdAt = remote.createdAt,
                                deleted = remote.deleted
                            )
                        )
                    }
                }
                .onFailure { e ->
                    Napier.w("Bookmark push failed: ${e.message}", tag = TAG)
                    syncFailed = true
                }
        } catch (e: Exception) {
            Napier.w("Bookmark push exception: ${e.message}", tag = TAG)
            syncFailed = true
        }
    }

    /**
     * Pull remote positions from other devices
     */
    private suspend fun pullPositions() {
        pulledPositionsTimestamp = null
        try {
            // Settings are read once so that since and disabledDeviceIds come from the same
            // snapshot.
            val settings = settingsManager.settings.value
            val lastSync = settings.lastSyncTimestamp
            // A blank timestamp is sent as null rather than as an empty string.
            val since = lastSync.takeIf { it.isNotBlank() }

            bookApi.getPositions(since)
                .onSuccess { response ->
                    val myDeviceId = deviceIdProvider.getDeviceId()
                    val disabledDevices = settings.disabledDeviceIds

                    // Emit events for remote positions from OTHER devices,
                    // skipping devices the user has disabled
                    for (remotePos in response.positions) {
                        // Positions written by this device are skipped, as are positions from
                        // devices listed in disabledDeviceIds.
                        if (remotePos.deviceId != myDeviceId
                            && remotePos.deviceId !in disabledDevices
                        ) {
                            _remotePositionUpdates.emit(
                                DevicePosition(
                                    bookId = remotePos.bookId,
                                    deviceId = remotePos.deviceId,
                                    deviceName = remotePos.deviceName,
                                    positionMs = remotePos.positionMs,
                                    progressPercentage = remotePos.progressPercentage,
                                    currentChapter = remotePos.currentChapter,
                                    currentChapterName = remotePos.currentChapterName,
                                    updatedAt = remotePos.updatedAt
                                )
                            )
                        }
                    }

                    // Keep the timestamp until the bookmark pull has used the previous one
                    pulledPositionsTimestamp = response.serverTimestamp
                }
                .onFailure { e ->
                    Napier.w("Position pull failed: ${e.message}", tag = TAG)
                    syncFailed = true
                }
        } catch (e: Exception) {
            Napier.w("Position pull exception: ${e.message}", tag = TAG)
            syncFailed = true
        }
    }

    /**
     * Pull remote bookmarks from other devices
     */
    private suspend fun pullBookmarks() {
        try {
            val settings = settingsManager.settings.value
            val lastSync = settings.lastSyncTimestamp
            val since = lastSync.takeIf { it.isNotBlank() }

            bookApi.getSyncBookmarks(since)
                .onSuccess { response ->
                    // Emit remote bookmarks as events
                    for (remote in response.remote) {
                        _remoteBookmarks.emit(
                            SyncBookmark(
                                stringId = remote.stringId,
                                bookId = remote.bookId,
                                positionMs = remote.positionMs,
                                title = remote.title,
                                note = remote.note,
                                isAuto = remote.isAuto,
                                chapterNumber = remote.chapterNumber,
                                chapterTitle = remote.chapterTitle,
                                createdAt = remote.createdAt,
                                deleted = remote.deleted
                            )
                        )
                    }

                    // Update timestamp
                    settingsManager.updateLastSyncTimestamp(pulledPositionsTimestamp ?: response.serverTimestamp)
                }
                .onFailure { e ->
                    Napier.w("Bookmark pull failed: ${e.message}", tag = TAG)
                    syncFailed = true
                }
        } catch (e: Exception) {
            Napier.w("Bookmark pull exception: ${e.message}", tag = TAG)
            syncFailed = true
        }
    }

    /**
     * Flush pending listening session reports to the server.
     * After each successful report, earned badges are passed
     * to the BadgeEventBus.
     */
    private suspend fun flushSessions() {
        sessionsFlushMutex.withLock {
            // The snapshot is taken under the lock and each report is sent without holding it. An
            // empty queue returns before any request is made.
            val sessionsSnapshot = sessionsMutex.withLock {
                if (pendingSessions.isEmpty()) return
                pendingSessions.toList()
            }

            // Send each session individually (reportListeningSession takes one at a time)
            for (session in sessionsSnapshot) {
                try {
                    val response = bookApi.reportListeningSession(session)
                        .onFailure { e ->
                            Napier.w("Session report failed for book ${session.bookId}: ${e.message}", tag = TAG)
                            syncFailed = true
                        }
                        .getOrNull() ?: continue

                    // Remove from queue on success
                    sessionsMutex.withLock {
                        // remove drops the first element equal to session. Sessions queued during this
                        // flush are not affected.
                        pendingSessions.remove(session)
                    }

                    // Forward newly earned badges
                    if (response.badgesEarned.isNotEmpty()) {
                        // When no BadgeEventBus was supplied, earned badges are only counted in the
                        // log below.
                        badgeEventBus?.onBadgesEarnedFromEvent(response.badgesEarned.map { it.id })
                    }

                    Napier.i("Reported session for book ${session.bookId}, badges earned: ${response.badgesEarned.size}", tag = TAG)
                } catch (e: Exception) {
                    Napier.w("Session report exception for book ${session.bookId}: ${e.message}", tag = TAG)
                    syncFailed = true
                }
            }
        }
    }
}
