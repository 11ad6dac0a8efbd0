/*
 * Holds a total duration in milliseconds alongside a play count.
 */
package com.draroren.librarian.domain.backend.plex

data class PlexStatsSummary(
    val totalDurationMs: Long,
    val playCount: Int,
)
