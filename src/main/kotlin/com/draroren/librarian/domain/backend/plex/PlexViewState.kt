/*
 * Holds a view offset in milliseconds, a finished flag and a last-viewed time in epoch seconds, so
 * the two times use different units.
 */
package com.draroren.librarian.domain.backend.plex

data class PlexViewState(
    val viewOffsetMs: Long,
    val isFinished: Boolean,
    val lastViewedAtEpochSeconds: Long,
)
