/*
 * Carries a playback position in milliseconds, a finished flag and an optional update timestamp.
 */
package com.draroren.librarian.domain.backend

data class ThirdPartyProgress(
    val positionMs: Long,
    val isFinished: Boolean,
    val lastUpdatedAtEpochMs: Long?
)
