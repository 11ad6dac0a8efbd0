package com.draroren.librarian.domain.local

import com.draroren.librarian.domain.model.AudioFileInfo
import com.draroren.librarian.util.NaturalAudioOrder

/**
 * Flags a flat list of local audio as likely containing multiple books:
 * two or more files at least [LONG_FILE_THRESHOLD_MS] long.
 * Intentionally simple — a signal to suggest a split, not a guarantee.
 */
object SplitSuggestionHeuristic {

    /** Files at least this long (two hours) count as a possible book of their own. */
    val LONG_FILE_THRESHOLD_MS = 2 * 60 * 60 * 1000L

    /**
     * A single long file is not flagged, because one book can be one long file; it takes at least
     * two.
     */
    fun looksLikeMultipleBooks(files: List<AudioFileInfo>): Boolean {
        return files.count { it.durationMs >= LONG_FILE_THRESHOLD_MS } >= 2
    }

    /**
     * Simple default grouping: consecutive files until one reaches the long-file
     * threshold, which starts a new group.
     */
    fun suggestGroups(files: List<AudioFileInfo>): List<LocalLibraryCombiner.SplitGroup> {
        // Natural order keeps "2.mp3" ahead of "10.mp3", so each group holds files in playback
        // order.
        val sorted = files.sortedWith(compareBy(NaturalAudioOrder) { it.name })
        val groups = mutableListOf<MutableList<AudioFileInfo>>()
        for (file in sorted) {
            // The first file always opens a group, even if short. Each long file starts a new
            // group, and the short files after it join that group.
            if (groups.isEmpty() || file.durationMs >= LONG_FILE_THRESHOLD_MS) {
                groups += mutableListOf(file)
            } else {
                groups.last() += file
            }
        }
        // Empty input gives no groups, so first() is never called on an empty list. The title
        // drops only the last extension, and a name without '.' is kept whole.
        return groups.map { list ->
            LocalLibraryCombiner.SplitGroup(
                title = list.first().name.substringBeforeLast('.', list.first().name),
                fileNames = list.map { it.name },
            )
        }
    }
}
