/*
 * Turns playback snapshots, seeks and speed changes into events queued on an optional sink, and
 * keeps per-book listening-session accounting. recordSnapshot compares each snapshot with the
 * previously tracked one. A book switch closes the old session, and time since the last snapshot
 * is credited while playing. Entering PLAYING opens a session and leaving it queues a pause or
 * stop and ends the session. Chapter index changes are also queued. Sink calls are launched on the
 * given scope through launchQueue, except in closeActiveSession, which calls the sink directly and
 * can be awaited.
 */
package com.draroren.librarian.domain.audio.events

import com.draroren.librarian.domain.audio.PlaybackInfo
import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.BookStatus
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.util.PlatformTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Converts playback snapshots into queueable playback events, including session accounting.
 */
class PlaybackEventRecorder(
    private val sink: PlaybackEventSink?,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = { PlatformTime.currentTimeMillis() },
) {
    // State from the last accepted snapshot, used to detect transitions on the next one;
    // resetTrackedSession clears it.
    private var trackedBook: Book? = null
    private var trackedInfo: PlaybackInfo? = null
    private var trackedState: PlaybackState? = null
    private var trackedChapterIndex: Int? = null
    private var sessionActive: Boolean = false
    private var sessionStartWallMs: Long = 0L
    // A value of 0 means there is no accounting baseline, so accountPlaybackTime credits nothing
    // until recordSnapshot or a session start sets one.
    private var lastAccountingWallMs: Long = 0L
    // Both counters hold content milliseconds (wall time times speed). Chunk is reported as
    // listeningDurationMs on pause/stop events, and session as sessionDurationMs on session end.
    private var chunkContentDurationMs: Long = 0L
    private var sessionContentDurationMs: Long = 0L
    private var pauseCount: Int = 0
    // Last queued seek, used by recordSeek to drop repeats.
    private var lastQueuedSeekFromMs: Long? = null
    private var lastQueuedSeekToMs: Long? = null
    private var lastQueuedSeekAtMs: Long = 0L
    // Book ids that already had a book-start queued; reset does not clear this set.
    private val startedBookIds = mutableSetOf<Int>()

    // Snapshots without a book are ignored and leave all tracked state unchanged.
    fun recordSnapshot(info: PlaybackInfo) {
        val book = info.book ?: return
        val now = nowMs()
        val state = info.state
        var previousState = trackedState

        // On a book switch the old session ends as PLAY_STOP using the old book's last snapshot.
        // After the reset previousState is null, so the new book's PLAYING yields PLAY_START, not
        // PLAY_RESUME.
        if (trackedBook != null && trackedBook?.id != book.id) {
            val previousInfo = trackedInfo ?: info
            endTrackedSession(now, previousInfo, EventType.PLAY_STOP)
            resetTrackedSession()
            previousState = trackedState
        }

        // Accounting checks trackedState, the state before this snapshot, so the interval is
        // credited only if playback was already PLAYING during it.
        accountPlaybackTime(now, info.playbackSpeed)

        if (state == PlaybackState.PLAYING && previousState != PlaybackState.PLAYING) {
            beginTrackedSessionIfNeeded(now, info, book, previousState)
        }

        // Example: PLAYING to PAUSED queues PLAY_PAUSE, raises pauseCount to 1 and ends the
        // session. STOPPED or IDLE give PLAY_STOP, and any other non-playing state counts as a
        // pause.
        if (previousState == PlaybackState.PLAYING && state != PlaybackState.PLAYING) {
            val endType = when (state) {
                PlaybackState.STOPPED,
                PlaybackState.IDLE,
                -> EventType.PLAY_STOP
                else -> EventType.PLAY_PAUSE
            }
            queuePlaybackEvent(
                eventType = endType,
                info = info,
                book = book,
                listeningDurationMs = chunkContentDurationMs.takeIf { it > 0L },
            )
            if (endType == EventType.PLAY_PAUSE) {
                pauseCount += 1
            }
            endTrackedSession(now, info, endType)
        }

        val currentChapter = info.currentChapter
        // No chapter event on the first snapshot after a reset, since trackedChapterIndex is then
        // null.
        if (currentChapter != null && trackedChapterIndex != null) {
            val newChapterIndex = currentChapter.index
            if (trackedChapterIndex != newChapterIndex) {
                launchQueue {
                    sink?.queueChapterChange(
                        book = book,
                        positionMs = info.totalBookPositionMs,
                        chapterIndex = currentChapter.index,
                        chapterName = currentChapter.title,
                        playbackSpeed = info.playbackSpeed,
                    )
                }
            }
        }

        trackedBook = book
        trackedInfo = info
        trackedState = state
        trackedChapterIndex = info.currentChapter?.index
        // The baseline moves even when not playing, so the next delta starts from this snapshot.
        lastAccountingWallMs = now
    }

    fun recordSeek(
        book: Book?,
        fromPositionMs: Long,
        toPositionMs: Long,
    ) {
        val resolvedBook = book ?: return
        val now = nowMs()
        // Example: a seek from 1000 to 5000 at t=10000 repeated at t=11000 (1000 < 1500) is
        // dropped; the same seek at t=11600 is queued.
        if (
            lastQueuedSeekFromMs == fromPositionMs &&
            lastQueuedSeekToMs == toPositionMs &&
            now - lastQueuedSeekAtMs < SEEK_DEDUPE_WINDOW_MS
        ) {
            return
        }
        lastQueuedSeekFromMs = fromPositionMs
        lastQueuedSeekToMs = toPositionMs
        lastQueuedSeekAtMs = now
        launchQueue {
            sink?.queueSeek(
                book = resolvedBook,
                fromPositionMs = fromPositionMs,
                toPositionMs = toPositionMs,
            )
        }
    }

    fun recordSpeedChange(
        speed: Float,
        info: PlaybackInfo,
    ) {
        // Only a playback event carrying the new speed is queued; session accounting is untouched.
        val book = info.book ?: return
        queuePlaybackEvent(
            eventType = EventType.SPEED_CHANGE,
            info = info.copy(playbackSpeed = speed),
            book = book,
            listeningDurationMs = null,
        )
    }

    // Credits pending time first, then emits session end directly so the caller can await it. It
    // always resets all tracked state, including the book, when a session was active.
    suspend fun closeActiveSession(
        info: PlaybackInfo,
        playbackEndType: EventType = EventType.PLAY_STOP,
    ) {
        val book = trackedBook ?: info.book ?: return
        val now = nowMs()
        accountPlaybackTime(now, info.playbackSpeed)
        if (!sessionActive) return

        val contentDuration = sessionContentDurationMs
        val wallDuration = (now - sessionStartWallMs).coerceAtLeast(0L)
        // A non-stop end with no content time is dropped silently; a stop always emits.
        if (contentDuration <= 0L && playbackEndType != EventType.PLAY_STOP) {
            resetTrackedSession()
            return
        }

        sink?.queueSessionEnd(
            book = book,
            positionMs = info.totalBookPositionMs,
            sessionDurationMs = contentDuration,
            adjustedDurationMs = wallDuration,
            playbackSpeed = info.playbackSpeed,
            pauseCount = pauseCount,
        )
        resetTrackedSession()
    }

    // Leaves startedBookIds and seek dedupe state in place.
    fun reset() {
        resetTrackedSession()
    }

    private fun accountPlaybackTime(
        now: Long,
        playbackSpeed: Float,
    ) {
        if (
            trackedState == PlaybackState.PLAYING &&
            lastAccountingWallMs > 0L &&
            now > lastAccountingWallMs
        ) {
            val wallDelta = now - lastAccountingWallMs
            // Example: a 12000 ms gap exceeds 10000 and is discarded, but the baseline still moves
            // to now.
            if (wallDelta > MAX_ACCOUNTING_GAP_MS) {
                // Gaps this long are not counted as listening time.
                lastAccountingWallMs = now
                return
            }
            // Example: 4000 ms of wall time at speed 1.5 adds 6000 ms; toLong truncates fractions.
            val contentDelta = (wallDelta * playbackSpeed).toLong()
            chunkContentDurationMs += contentDelta
            sessionContentDurationMs += contentDelta
            lastAccountingWallMs = now
        }
    }

    private fun beginTrackedSessionIfNeeded(
        now: Long,
        info: PlaybackInfo,
        book: Book,
        previousState: PlaybackState?,
    ) {
        // A pause ends the session, so a later resume opens a new one while still reporting
        // PLAY_RESUME.
        if (!sessionActive) {
            sessionActive = true
            sessionStartWallMs = now
            lastAccountingWallMs = now
            chunkContentDurationMs = 0L
            sessionContentDurationMs = 0L
            pauseCount = 0
            launchQueue {
                // A book-start is queued once per book id, when the status is NotStarted or the
                // position is under 5000 ms on an unfinished book. It runs in the same coroutine
                // before session start.
                if (
                    !startedBookIds.contains(book.id) &&
                    (
                        book.status == BookStatus.NotStarted ||
                            (info.totalBookPositionMs < BOOK_START_POSITION_WINDOW_MS && !book.isFinished)
                    )
                ) {
                    startedBookIds.add(book.id)
                    sink?.queueBookStart(
                        book = book,
                        positionMs = info.totalBookPositionMs,
                    )
                }
                sink?.queueSessionStart(
                    book = book,
                    positionMs = info.totalBookPositionMs,
                    playbackSpeed = info.playbackSpeed,
                )
            }
        }
        // Only a prior PAUSED state yields PLAY_RESUME; null, STOPPED or any other state yields
        // PLAY_START.
        val eventType = if (previousState == PlaybackState.PAUSED) EventType.PLAY_RESUME else EventType.PLAY_START
        queuePlaybackEvent(
            eventType = eventType,
            info = info,
            book = book,
            listeningDurationMs = null,
        )
    }

    private fun endTrackedSession(
        now: Long,
        info: PlaybackInfo,
        playbackEndType: EventType,
    ) {
        val book = trackedBook ?: info.book ?: return
        if (!sessionActive) return

        val contentDuration = sessionContentDurationMs
        val wallDuration = (now - sessionStartWallMs).coerceAtLeast(0L)
        // Values are copied into locals because the launched block runs after the fields are
        // zeroed below.
        val sessionPauseCount = pauseCount
        if (contentDuration > 0L || playbackEndType == EventType.PLAY_STOP) {
            launchQueue {
                sink?.queueSessionEnd(
                    book = book,
                    positionMs = info.totalBookPositionMs,
                    sessionDurationMs = contentDuration,
                    adjustedDurationMs = wallDuration,
                    playbackSpeed = info.playbackSpeed,
                    pauseCount = sessionPauseCount,
                )
            }
        }

        // Unlike resetTrackedSession, this keeps trackedBook, trackedState and the accounting
        // baseline.
        sessionActive = false
        sessionStartWallMs = 0L
        chunkContentDurationMs = 0L
        sessionContentDurationMs = 0L
        pauseCount = 0
    }

    private fun queuePlaybackEvent(
        eventType: EventType,
        info: PlaybackInfo,
        book: Book,
        listeningDurationMs: Long?,
    ) {
        launchQueue {
            sink?.queuePlaybackEvent(
                eventType = eventType,
                book = book,
                positionMs = info.totalBookPositionMs,
                playbackSpeed = info.playbackSpeed,
                chapterIndex = info.currentChapter?.index,
                chapterName = info.currentChapter?.title,
                listeningDurationMs = listeningDurationMs,
            )
        }
    }

    private fun resetTrackedSession() {
        trackedBook = null
        trackedInfo = null
        trackedState = null
        trackedChapterIndex = null
        sessionActive = false
        sessionStartWallMs = 0L
        lastAccountingWallMs = 0L
        chunkContentDurationMs = 0L
        sessionContentDurationMs = 0L
        pauseCount = 0
    }

    private fun launchQueue(block: suspend () -> Unit) {
        // With no sink nothing is launched, so queued blocks never run and startedBookIds is never
        // filled.
        if (sink == null) return
        scope.launch { block() }
    }

    private companion object {
        /**
         * Wall-time gap beyond which accounting skips an interval, position window for book start,
         * and repeat window for seeks, all in milliseconds.
         */
        private const val MAX_ACCOUNTING_GAP_MS = 10_000L
        private const val BOOK_START_POSITION_WINDOW_MS = 5_000L
        private const val SEEK_DEDUPE_WINDOW_MS = 1_500L
    }
}
