package com.draroren.librarian.domain.matching

import com.draroren.librarian.data.remote.dto.BookMatchCandidate

/**
 * One catalog candidate for a local book, with its combined confidence (0–100), the share of
 * local file names it matched, and whether it clears the strong-match threshold.
 */
data class MatchResult(
    val candidate: BookMatchCandidate,
    val confidence: Float,
    val fileScore: Float,
    val isStrongMatch: Boolean,
)
