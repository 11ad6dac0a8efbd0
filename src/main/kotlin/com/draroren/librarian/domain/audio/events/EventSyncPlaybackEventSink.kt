/*
 * Implements PlaybackEventSink by forwarding each call to EventSyncManager, turning the Book into
 * the fields the manager asks for. Every method sends the same three values taken from the book:
 * apiId when set or else the local id as bookId, contentPath as bookPath, and the Book itself. All
 * other arguments pass through by name unchanged. The class keeps no state and does no
 * computation, so the order of calls and any checks on the values are left to the caller and to
 * EventSyncManager.
 */
package com.draroren.librarian.domain.audio.events

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventType
import com.draroren.librarian.domain.sync.EventSyncManager

/**
 * Bridges audio playback events to the EventSyncManager.
 */
class EventSyncPlaybackEventSink(
    private val eventSyncManager: EventSyncManager
) : PlaybackEventSink {
    override suspend fun queuePlaybackEvent(
        eventType: EventType,
        book: Book,
        positionMs: Long,
        playbackSpeed: Float,
        chapterIndex: Int?,
        chapterName: String?,
        listeningDurationMs: Long?,
    ) {
        // The book ID is apiId when set, otherwise the local id. The content path is sent as the
        // book path, and the whole Book goes along as well.
        eventSyncManager.queuePlaybackEvent(
            eventType = eventType,
            bookId = book.apiId ?: book.id,
            positionMs = positionMs,
            playbackSpeed = playbackSpeed,
            chapterIndex = chapterIndex,
            chapterName = chapterName,
            bookPath = book.contentPath,
            book = book,
            listeningDurationMs = listeningDurationMs
        )
    }

    /**
     * A session start carries only position and speed, with no chapter or duration data.
     */
    override suspend fun queueSessionStart(book: Book, positionMs: Long, playbackSpeed: Float) {
        eventSyncManager.queueSessionStart(
            bookId = book.apiId ?: book.id,
            positionMs = positionMs,
            playbackSpeed = playbackSpeed,
            bookPath = book.contentPath,
            book = book
        )
    }

    /**
     * The raw duration, the adjusted duration and the pause count are computed by the caller. This
     * class passes them on as they are and never derives one from another.
     */
    override suspend fun queueSessionEnd(
        book: Book,
        positionMs: Long,
        sessionDurationMs: Long,
        adjustedDurationMs: Long,
        playbackSpeed: Float,
        pauseCount: Int,
    ) {
        eventSyncManager.queueSessionEnd(
            bookId = book.apiId ?: book.id,
            positionMs = positionMs,
            sessionDurationMs = sessionDurationMs,
            adjustedDurationMs = adjustedDurationMs,
            playbackSpeed = playbackSpeed,
            pauseCount = pauseCount,
            bookPath = book.contentPath,
            book = book
        )
    }

    /**
     * A book start passes on only the position, without a playback speed.
     */
    override suspend fun queueBookStart(book: Book, positionMs: Long) {
        eventSyncManager.queueBookStart(
            bookId = book.apiId ?: book.id,
            positionMs = positionMs,
            bookPath = book.contentPath,
            book = book
        )
    }

    /**
     * Unlike queuePlaybackEvent, chapterIndex cannot be null here, although chapterName still can.
     */
    override suspend fun queueChapterChange(
        book: Book,
        positionMs: Long,
        chapterIndex: Int,
        chapterName: String?,
        playbackSpeed: Float,
    ) {
        eventSyncManager.queueChapterChange(
            bookId = book.apiId ?: book.id,
            positionMs = positionMs,
            chapterIndex = chapterIndex,
            chapterName = chapterName,
            playbackSpeed = playbackSpeed,
            bookPath = book.contentPath,
            book = book
        )
    }

    /**
     * Both positions are forwarded unchecked, so a backward seek simply has toPositionMs smaller
     * than fromPositionMs.
     */
    override suspend fun queueSeek(book: Book, fromPositionMs: Long, toPositionMs: Long) {
        eventSyncManager.queueSeek(
            bookId = book.apiId ?: book.id,
            fromPositionMs = fromPositionMs,
            toPositionMs = toPositionMs,
            bookPath = book.contentPath,
            book = book
        )
    }
}
