package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * A single weighted vote toward one named theme.
 */
@Serializable
data class ThemeVote(
    val themeId: String,
    val weight: Int = 0,
)
