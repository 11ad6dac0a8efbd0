package com.draroren.librarian.domain.sync

import com.draroren.librarian.domain.model.EventOrigin
import com.draroren.librarian.domain.model.SyncStatus
import com.draroren.librarian.domain.repository.BookRepository
import com.draroren.librarian.domain.repository.EventRepository
import com.draroren.librarian.domain.repository.SyncStatusProvider
import com.draroren.librarian.domain.settings.SettingsManager
import com.draroren.librarian.util.PlatformTime
import com.draroren.librarian.util.UserErrors
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException

/**
 * Coordinates listening-activity sync with the configured lightweight providers
 * (see [SyncProvider]).
 */
class EventSyncManager(
    private val eventRepository: EventRepository,
    private val settingsManager: SettingsManager,
    private val bookRepository: BookRepository,
    private val lightweightProviderFactory: () -> List<SyncProvider>,
    private val lastLightweightStatsOnlyPushAtMs: MutableMap<String, Long>,
) : SyncStatusProvider {
    /**
     * The lightweight-provider sync step: for each configured [SyncProvider],
     * ingest remote history rows we haven't seen (by ID) and apply pulled [BookStats] snapshots,
     * then push whatever local events are newer than that provider's push cursor.
     */
    suspend fun performLightweightSync(force: Boolean): LightweightSyncReport {
        // A forced sync runs even when auto sync is off.
        if (!force && !settingsManager.settings.value.autoSync) {
            Napier.d("Skipping lightweight sync - auto sync is turned off", tag = TAG)
            return LightweightSyncReport()
        }
        val providers = lightweightProviderFactory()
        if (providers.isEmpty()) return LightweightSyncReport()
        var ingested = 0
        var pushed = 0
        val errors = mutableListOf<String>()
        providers.forEach { provider ->
            if (!provider.isConfigured) return@forEach
            var providerIngested = 0
            try {
                val settings = settingsManager.settings.value
                // Without a cursor of its own, a provider starts from the shared local-folder
                // cursor.
                val pullCursor =
                    settings.lightweightSyncPullCursors[provider.id]
                        ?: settings.localFolderSyncPullCursor
                val pushCursor =
                    settings.lightweightSyncPushCursors[provider.id]
                        ?: settings.localFolderSyncPushCursor
                // Start the pull one minute before the stored cursor.
                val pull = provider.pull((pullCursor - 60_000L).coerceAtLeast(0L))
                pull.error?.let { errors.add("${provider.displayName}: $it") }
                // The one-minute overlap re-fetches events already stored, so rows whose ID exists
                // are skipped. A cursor of 30_000 pulls from 0.
                pull.events.forEach { event ->
                    if (eventRepository.eventExists(event.id)) return@forEach
                    eventRepository.insertEvent(event.withSyncStatus(SyncStatus.SYNCED).copy(origin = EventOrigin.REMOTE))
                    ingested += 1
                    providerIngested += 1
                }
                var statsApplied = 0
                pull.bookStats.forEach { remote ->
                    val localBook = bookRepository.getBook(remote.bookId).getOrNull() ?: return@forEach
                    val remoteTimestamp = remote.lastProgressAtEpochMs ?: return@forEach
                    // Remote stats apply only when strictly newer than local playback. A book
                    // never played counts as 0.
                    if (remoteTimestamp <= (localBook.lastPlayedAt ?: 0L)) {
                        return@forEach
                    }
                    bookRepository.updateProgressFromRemote(
                        localBookId = remote.bookId,
                        positionMs = remote.lastPositionMs,
                        chapterIndex = localBook.currentChapterIndex,
                        isFinished = remote.isFinished,
                        remoteLastPlayedAt = remoteTimestamp,
                    )
                    statsApplied += 1
                }
                val nextPullCursor =
                    nextLightweightSyncPullCursor(
                        currentCursorMs = pullCursor,
                        maxFileTimestampMs = pull.maxFileTimestampMs,
                    )
                if (nextPullCursor != pullCursor) {
                    settingsManager.updateLightweightSyncPullCursors(
                        settings.lightweightSyncPullCursors + (provider.id to nextPullCursor),
                    )
                }
                if (providerIngested > 0 || statsApplied > 0) {
                    Napier.i(
                        "LightweightSync [${provider.id}]: ingested $providerIngested new events, applied $statsApplied book stats",
                        tag = TAG,
                    )
                }
                // The push cursor holds the newest timestamp already pushed, so adding 1 skips
                // that event. A cursor of 1_000 pushes events from 1_001 on.
                val toPush = eventRepository.getEventsSince(pushCursor + 1)
                val statsToPush = bookRepository.getSyncBookStats()
                val nowMs = PlatformTime.currentTimeMillis()
                // With no new events, book stats alone are pushed at most once per
                // LIGHTWEIGHT_STATS_ONLY_PUSH_MS for each provider.
                val shouldPushStatsOnly =
                    toPush.isEmpty() &&
                        statsToPush.isNotEmpty() &&
                        nowMs - (lastLightweightStatsOnlyPushAtMs[provider.id] ?: 0L) >= LIGHTWEIGHT_STATS_ONLY_PUSH_MS
                if (toPush.isNotEmpty() || shouldPushStatsOnly) {
                    if (toPush.isEmpty()) {
                        // The time is recorded before the push, so a failed stats-only push still
                        // waits the full interval before trying again.
                        lastLightweightStatsOnlyPushAtMs[provider.id] = nowMs
                    }
                    val result = provider.push(toPush, statsToPush)
                    // On failure the push cursor is left alone, so the same events are offered
                    // again on the next run. A failure with a null error adds nothing to the
                    // report.
                    if (result.failed != 0) {
                        result.error?.let {
                            errors.add("${provider.displayName}: $it")
                            Napier.w("LightweightSync [${provider.id}]: push error: $it", tag = TAG)
                        }
                    } else {
                        pushed += result.pushed
                        if (toPush.isNotEmpty()) {
                            // The new cursor is the newest timestamp among the events just pushed.
                            settingsManager.updateLightweightSyncPushCursors(
                                settings.lightweightSyncPushCursors + (provider.id to toPush.maxOf { it.timestampMs }),
                            )
                        }
                        Napier.i(
                            "LightweightSync [${provider.id}]: pushed ${result.pushed} events, ${statsToPush.size} book stats",
                            tag = TAG,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors.add("${provider.displayName}: ${UserErrors.message(e)}")
                Napier.e("LightweightSync [${provider.id}]: sync failed", e, tag = TAG)
            }
        }
        return LightweightSyncReport(
            ingested = ingested,
            pushed = pushed,
            errors = errors,
        )
    }

    companion object {
        private const val TAG = "EventSyncManager"
        /**
         * 30 minutes, in milliseconds (1_800_000).
         */
        private const val LIGHTWEIGHT_STATS_ONLY_PUSH_MS = 30 * 60_000L
    }
}
