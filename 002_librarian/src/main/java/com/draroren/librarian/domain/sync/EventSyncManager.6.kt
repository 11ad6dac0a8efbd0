package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.BackendType
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.util.NetworkStatusManager
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventSyncManager(
    private val eventDao: EventDao,
    private val syncCursorDao: SyncCursorDao,
    private var apiBaseUrl: String,
    private var authToken: String,
    private val deviceIdProvider: DeviceIdProvider? = null,
    private val networkStatusManager: NetworkStatusManager,
    private val deferredEventQueue: DeferredEventQueue,
    private val progressSyncManager: ProgressSyncManager? = null,
    private val readingListRepository: ReadingListRepository,
    private val curationRepository: CurationRepository,
    private val audiobookRepository: AudiobookRepository,
    private val bookRepository: BookRepository? = null,
    private val aivaModeEnabledProvider: () -> Boolean,
    private val contributionCaptureCoordinator: ContributionCaptureCoordinator? = null,
    private val librarianBackendConnector: LibrarianBackendConnector? = null,
    private val permanentBookContentCleanupService: PermanentBookContentCleanupService? = null,
    /** If false, do not push events to server. Default true. */
    private val eventSyncEnabledProvider: () -> Boolean = { true },
    /** Backend connection list, used to look up the type of a sync backend. */
    private val backendManager: BackendManager? = null,
    private val clientProvider: com.draroren.librarian.data.remote.DrarorenServerApiClientProvider? = null,
) : SyncStatusProvider {

    companion object {
        private const val BASELINE_POLL_INTERVAL_MS = 30_000L
        private const val SHORT_POLL_INTERVAL_MS = 10_000L
        private const val HEALTH_CHECK_INTERVAL_MS = 5_000L
        private const val BATCH_SIZE = 100
        private const val PRUNE_BATCH_SIZE = 500
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is 6 hours.
         */
        private const val PRUNE_INTERVAL_MS = 6 * 60 * 60 * 1000L
        /**
         * Synced events older than 24 hours (86,400,000 ms) may be pruned.
         */
        private const val SYNCED_EVENT_RETENTION_MS = 24 * 60 * 60 * 1000L
        private const val EVENT_TYPE_ANNOTATION_HIGHLIGHT = "annotation:highlight"
    }

    private val syncMutex = Mutex()
    private var lastFullSyncAtMs: Long = 0L

    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    override val syncState: Flow<SyncState> = _syncState

    // Track consecutive failures
    private var consecutiveFailures = 0

    // Forces the next full sync to pull again from cursor 0.
    private var needsFullRepull = false

    suspend fun performFullSync() {
        if (syncMutex.isLocked) {
            Napier.d("Sync already in progress, waiting for it to finish", tag = "EventSyncManager")
            // A caller arriving mid-sync waits for that pass to finish, then runs its own pass
            // only if events were queued in the meantime.
            syncMutex.withLock { }
            if (!hasPendingEvents()) return
        }
        syncMutex.withLock {
        // Check network before starting sync
        val isConnected = networkStatusManager.isConnected()
        // Returning here releases the lock and leaves the sync state unchanged.
        if (!isConnected) {
            Napier.d("Skipping sync - no network connection", tag = "EventSyncManager")
            return
        }

        try {
            _syncState.value = SyncState.Syncing
            // Set at the start, so a failed pass still counts as the latest attempt.
            lastFullSyncAtMs = PlatformTime.currentTimeMillis()

            syncContributionsIfNeeded()

            val serverTarget = serverSyncTarget()
            // Runs before the server-target check, so third-party progress syncs even when no
            // server backend is connected.
            performThirdPartyProgressSync()

            if (serverTarget == null) {
                Napier.d("Skipping server event sync - no Draroren Server/Lite sync backend is connected", tag = "EventSyncManager")
                performLightweightSync()
                _syncState.value = SyncState.Idle
                return
            }

            val serverBackendId = serverTarget.backendId
            val currentCursor = getEventSyncCursor(serverBackendId)

            // Handle forced resync
            val effectiveCursor = if (needsFullRepull) {
                Napier.w(
                    "Full re-pull: resetting cursor from $currentCursor to 0",
                    tag = "EventSyncManager",
                )
                needsFullRepull = false
                // The flag is cleared and cursor 0 is stored before pushing or pulling, so if this
                // pass fails the next one still starts from 0 without repeating the re-pull
                // request.
                updateEventSyncCursor(serverBackendId, 0)
                0L
            } else {
                currentCursor
            }

            // Push pending events to server
            val pushed = pushPendingEvents(
                syncCursor = effectiveCursor,
                apiBaseUrlOverride = serverTarget.apiBaseUrlOverride,
                authTokenOverride = serverTarget.authTokenOverride,
            )

            // Pull remote events from server
            val pulled = pullRemoteEvents(
                backendId = serverBackendId,
                syncCursor = effectiveCursor,
                apiBaseUrlOverride = serverTarget.apiBaseUrlOverride,
                authTokenOverride = serverTarget.authTokenOverride,
            )

            // Lists and blocks sync only for the full server type, matched either by its fixed id
            // or by its configured type.
            if (serverBackendId == "draroren_server" ||
                backendManager?.getConfig(serverBackendId)?.type == BackendType.DRAROREN_SERVER
            ) {
                syncListsAndBlocks()
            }
            consecutiveFailures = 0
            _syncState.value = SyncState.Idle
            Napier.i("Full sync complete: pushed $pushed, pulled $pulled events", tag = "EventSyncManager")

            logAdditionalSyncSources()
            // Runs after the state is set to Idle, so an error here still turns the state into
            // Error.
            pruneOldSyncedEventsIfDue()
        } catch (e: CancellationException) {
            _syncState.value = SyncState.Idle
            throw e
        } catch (e: Exception) {
            // The count resets only after a successful server pass, so it tracks consecutive
            // failed passes.
            consecutiveFailures++
            _syncState.value = SyncState.Error(UserErrors.message(e))
            Napier.e("Full sync failed", e, tag = "EventSyncManager")
        }
        } // end syncMutex.withLock
    }
}
