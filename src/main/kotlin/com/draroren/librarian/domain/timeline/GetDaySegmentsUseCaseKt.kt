@file:JvmName("GetDaySegmentsUseCaseKt")

package com.draroren.librarian.domain.timeline

import com.draroren.librarian.domain.model.EventType

/**
 * CHAPTER_CHANGE is in neither set. It is handled separately as a split.
 */
internal val OPEN_EVENT_TYPES = setOf(EventType.PLAY_START, EventType.PLAY_RESUME, EventType.SESSION_START)

internal val CLOSE_EVENT_TYPES = setOf(EventType.PLAY_PAUSE, EventType.PLAY_STOP, EventType.SESSION_END)

// Filter out segments shorter than 5 s
internal const val MIN_SEGMENT_DURATION_MS = 5_000L
