package com.draroren.librarian.domain.audio

/**
 * Maps a position on a book-spanning (playlist) timeline to a concrete file
 * index + offset within that file, and back.
 *
 * Start times can come from file durations or from per-file chapter
 * boundaries — both feed this same mapping.
 */
internal data class PlaylistTimeline(
    /** Absolute start time (ms from book start) of each file. */
    val startTimesMs: List<Long>,
    val totalDurationMs: Long
) {
    val fileCount: Int get() = startTimesMs.size

    /**
     * With no files this returns file 0 and the position floored at zero. With starts
     * [0,1000,3000] and total 4500, 2500 maps to (1,1500), and 9999 clamps to (2,1500).
     */
    fun locate(absolutePositionMs: Long): Pair<Int, Long> {
        if (startTimesMs.isEmpty()) return 0 to absolutePositionMs.coerceAtLeast(0)
        val clamped = absolutePositionMs.coerceIn(0, totalDurationMs.coerceAtLeast(0))
        // This assumes non-decreasing starts. When starts are equal, the later file wins.
        val index = startTimesMs.indexOfLast { it <= clamped }.coerceAtLeast(0)
        return index to (clamped - startTimesMs[index]).coerceAtLeast(0)
    }

    /**
     * An unknown index falls back to start 0, which returns just the offset.
     */
    fun absolutePosition(fileIndex: Int, positionInFileMs: Long): Long =
        (startTimesMs.getOrElse(fileIndex) { 0L }) + positionInFileMs.coerceAtLeast(0)

    companion object {
        /** Builds a timeline from file durations; null unless every duration is positive. */
        fun fromFileDurations(durationsMs: List<Long>): PlaylistTimeline? {
            if (durationsMs.isEmpty() || durationsMs.any { it <= 0L }) return null
            // Durations [1000,2000] give [0,1000,3000]: the last value is the total and the rest
            // are starts.
            val starts = durationsMs.runningFold(0L) { acc, d -> acc + d }
            return PlaylistTimeline(
                startTimesMs = starts.dropLast(1),
                totalDurationMs = starts.last()
            )
        }

        /**
         * Derives boundaries from per-file chapters (index == file). Only valid
         * when there is one chapter per file, at least one chapter carries a
         * start offset or duration, and start times are non-decreasing —
         * otherwise null.
         */
        fun fromPerFileChapters(chapters: List<Chapter>, fileCount: Int): PlaylistTimeline? {
            if (fileCount <= 0 || chapters.size != fileCount) return null
            if (chapters.all { it.startTimeMs <= 0 && it.durationMs <= 0 }) return null
            val sorted = chapters.sortedBy { it.index }
            val starts = sorted.map { it.startTimeMs }
            if (starts.zipWithNext().any { (a, b) -> b < a }) return null
            val last = sorted.last()
            val total = last.startTimeMs + last.durationMs.coerceAtLeast(0L)
            return PlaylistTimeline(startTimesMs = starts, totalDurationMs = total)
        }
    }
}
