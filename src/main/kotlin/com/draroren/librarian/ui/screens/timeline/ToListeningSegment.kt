/*
 * Converts a server day segment into the domain ListeningSegment by copying each field one-to-one,
 * so server and local segments reach DayTimelineViewModel in the same shape.
 */
package com.draroren.librarian.ui.screens.timeline

import com.draroren.librarian.data.remote.dto.DaySegmentDto
import com.draroren.librarian.domain.model.ListeningSegment

internal fun DaySegmentDto.toListeningSegment(): ListeningSegment = ListeningSegment(
    startMs = startMs,
    endMs = endMs,
    startPositionMs = startPositionMs,
    endPositionMs = endPositionMs,
    bookId = bookId,
    bookTitle = bookTitle,
    chapterName = chapterName,
    chapterIndex = chapterIndex,
    playbackSpeed = playbackSpeed,
    deviceId = deviceId,
    isOrphaned = isOrphaned,
)
