/*
 * Defines the suspend calls that playback code uses to queue events for a book, so the audio layer
 * only sees this interface and not the sync layer behind it. Every call takes the Book itself
 * rather than an ID, and the implementation decides which ID to use.
 */
package com.draroren.librarian.domain.audio.events

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.domain.model.EventType

/**
 * Abstraction for the playback event queue.
 */
interface PlaybackEventSink {
    /**
     * A generic event in which the chapter fields and the listening duration are all nullable, so
     * they can be left out when they do not apply.
     */
    suspend fun queuePlaybackEvent(
        eventType: EventType,
        book: Book,
        positionMs: Long,
        playbackSpeed: Float,
        chapterIndex: Int?,
        chapterName: String?,
        listeningDurationMs: Long?,
    )

    suspend fun queueSessionStart(
        book: Book,
        positionMs: Long,
        playbackSpeed: Float,
    )

    /**
     * Takes both a raw session duration and an adjusted one, together with a pause count.
     */
    suspend fun queueSessionEnd(
        book: Book,
        positionMs: Long,
        sessionDurationMs: Long,
        adjustedDurationMs: Long,
        playbackSpeed: Float,
        pauseCount: Int,
    )

    suspend fun queueBookStart(
        book: Book,
        positionMs: Long,
    )

    suspend fun queueChapterChange(
        book: Book,
        positionMs: Long,
        chapterIndex: Int,
        chapterName: String?,
        playbackSpeed: Float,
    )

    suspend fun queueSeek(
        book: Book,
        fromPositionMs: Long,
        toPositionMs: Long,
    )
}
