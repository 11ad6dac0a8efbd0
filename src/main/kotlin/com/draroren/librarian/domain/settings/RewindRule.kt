package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * On resume after a pause shorter than [maxPausedMs], playback rewinds by [amountMs].
 */
@Serializable
data class RewindRule(
    val maxPausedMs: Long,
    val amountMs: Long,
)
