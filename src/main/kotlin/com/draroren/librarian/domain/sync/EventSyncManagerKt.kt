@file:JvmName("EventSyncManagerKt")

package com.draroren.librarian.domain.sync

/** Periodic sync runs only while playback is active. */
fun shouldRunPeriodicSync(isPlaybackActive: Boolean): Boolean =
    isPlaybackActive

/**
 * Returns the pull cursor after a lightweight pull round.
 *
 * If any download failed, the cursor stays one millisecond below the earliest
 * failed timestamp so that file is listed again next round. Otherwise it is the
 * newest listed timestamp, or 0 when nothing was listed.
 */
fun lightweightPullCursor(
    listedTimestampsMs: List<Long>,
    failedTimestampsMs: List<Long>,
): Long {
    val failureCursorMs = failedTimestampsMs.minOrNull()
    // Any failure takes precedence, even over newer successful timestamps.
    return if (failureCursorMs != null) {
        // Example: failures at 300 and 500 give 299, so the file at 300 is listed again.
        failureCursorMs - 1L
    } else {
        listedTimestampsMs.maxOrNull() ?: 0L
    }
}

/** Advances the pull cursor, never moving it backwards. */
fun nextLightweightSyncPullCursor(
    currentCursorMs: Long,
    maxFileTimestampMs: Long,
): Long = maxOf(currentCursorMs, maxFileTimestampMs)
