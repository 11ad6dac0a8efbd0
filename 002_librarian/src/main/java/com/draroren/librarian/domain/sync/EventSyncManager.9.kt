package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.backend.BackendManager
import com.draroren.librarian.domain.backend.ThirdPartyProgress
import com.draroren.librarian.domain.backend.ThirdPartyProgressBackend
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException

class EventSyncManager(
    private val settingsManager: SettingsManager,
    private val bookRepository: BookRepository,
    private val backendManager: com.draroren.librarian.domain.backend.BackendManager? = null
) : SyncStatusProvider {

    // ── Third-party progress sync (capability-based) ──────────────────────
    // Tracks the last time this ran so we don't spam synchronization targets
    private var lastThirdPartyProgressSyncAtMs: Long = 0L

    private suspend fun performThirdPartyProgressSync() {
        if (!settingsManager.settings.value.autoSync) return
        val now = PlatformTime.currentTimeMillis()
        // 5 * 60 * 1000 = 300000 ms, so this runs at most once every five minutes.
        val intervalMs = 5 * 60 * 1000L
        // The first call always passes because the last-run time starts at 0.
        if (now - lastThirdPartyProgressSyncAtMs < intervalMs) return
        // Stamped before the sync runs, so a failed or partial run still waits the full interval
        // before retrying.
        lastThirdPartyProgressSyncAtMs = now

        performCapabilityProgressSync()
    }

    /**
     * Capability-based progress sync.
     *
     * iterates connectedBackends filtered to [ThirdPartyProgressBackend]
     * implementations and performs a two-way LWW sync for each enabled one:
     *   1. Fetch all book-progress rows belonging to that backend.
     *   2. Call [ThirdPartyProgressBackend.pullProgress] on the batch of
     *      remote IDs.
     *   3. Per book: if remote.lastUpdatedAtEpochMs > local.lastPlayedAtMs,
     *      apply remote position (LWW).
     *   4. Otherwise, if local is newer and the book has a duration, call
     *      [ThirdPartyProgressBackend.pushProgress] to push local state upstream
     *      (honouring [ThirdPartyProgressBackend.isProgressSyncEnabled]
     *      per backend, not the global autoSync flag).
     *
     * If the remote returns nothing for a book we skip the pull and push
     * the local state — first-push case, no special handling needed.
     */
    suspend fun performCapabilityProgressSync() {
        val manager = backendManager ?: return
        val progressBackends = manager.connectedBackends.value
            .filterIsInstance<ThirdPartyProgressBackend>()
            .filter { it.isProgressSyncEnabled }

        for (backend in progressBackends) {
            // Errors are caught per backend, so one failing backend does not stop the others; an
            // error midway skips that backend's remaining books.
            try {
                val books = bookRepository.getBackendBookProgress(backend.id)
                val remoteIds = books.map { it.sourceRemoteId }
                // A failed pull counts as no remote data, so every book with a positive local
                // timestamp and a duration is pushed.
                val remoteMap = backend.pullProgress(remoteIds).getOrElse { emptyMap() }

                var pulled = 0
                var pushed = 0
                for (book in books) {
                    val remote = remoteMap[book.sourceRemoteId]
                    val localTs = book.lastPlayedAtMs
                    // A missing remote entry counts as timestamp 0.
                    val remoteTs = remote?.lastUpdatedAtEpochMs ?: 0L

                    // Equal timestamps neither pull nor push.
                    if (remote != null && remoteTs > localTs) {
                        // Remote is newer (LWW) — apply locally
                        bookRepository.updateProgressFromRemote(
                            bookId = book.bookId,
                            positionMs = remote.positionMs,
                            chapterIndex = book.currentChapterIndex,
                            isFinished = remote.isFinished,
                            lastPlayedAtMs = remoteTs
                        )
                        pulled++
                    } else if (localTs > remoteTs && book.durationMs > 0L) {
                        // Local is newer (or server has nothing) — push upstream
                        backend.pushProgress(
                            remoteId = book.sourceRemoteId,
                            positionMs = book.positionMs,
                            durationMs = book.durationMs,
                            isFinished = book.isFinished
                        )
                        pushed++
                    }
                }
                // Logs only when something changed.
                if (pulled > 0 || pushed > 0) {
                    Napier.i(
                        "ThirdPartyProgressSync [${backend.displayName}]: pulled $pulled, pushed $pushed",
                        tag = "EventSyncManager"
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being logged as a sync
                // failure below.
                throw e
            } catch (e: Exception) {
                Napier.e("Third-party progress sync failed for ${backend.displayName}", e, tag = "EventSyncManager")
            }
        }
    }
}
