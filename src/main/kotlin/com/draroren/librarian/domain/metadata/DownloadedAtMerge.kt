package com.draroren.librarian.domain.metadata

import com.draroren.librarian.util.PlatformTime

object DownloadedAtMerge {
    private const val FUTURE_SLACK_MS = 5 * 60 * 1000L // tolerance for timestamps slightly ahead of now

    /**
     * Merges the downloaded-at value derived from metadata with the one already stored in the database.
     *
     * Non-positive values and values further in the future than [FUTURE_SLACK_MS] are treated as
     * absent. If both remaining values are present, the earlier one is returned; otherwise whichever
     * is present, or null.
     */
    fun mergePreserved(fromMetadata: Long?, fromDatabase: Long?): Long? {
        val now = PlatformTime.currentTimeMillis()
        // Zero, negative, or more than five minutes past now counts as absent; with now = 1000000
        // the cutoff is 1300000.
        val meta = fromMetadata?.takeIf { it in 1..(now + FUTURE_SLACK_MS) }
        val db = fromDatabase?.takeIf { it in 1..(now + FUTURE_SLACK_MS) }
        return when {
            // The earlier valid value wins, so a stored first download time is never moved later.
            meta != null && db != null -> minOf(meta, db)
            meta != null -> meta
            db != null -> db
            else -> null
        }
    }
}
