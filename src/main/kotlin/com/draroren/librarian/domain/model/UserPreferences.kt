/*
 * Holds playback, download, storage and theme settings as one immutable serializable value, with a
 * default for every field.
 */
package com.draroren.librarian.domain.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats properties with defaults as optional, so fields missing from
 * decoded data take these values.
 */
@Serializable
data class UserPreferences(
    val defaultPlaybackSpeed: Float = 1.0f,
    val skipForwardSeconds: Int = 30,
    val skipBackwardSeconds: Int = 30,
    val autoBookmark: Boolean = true,
    val downloadOnWifiOnly: Boolean = true,
    val contentPath: String = "/storage/emulated/0/Audiobooks/",
    val sleepTimerDefault: Int = 30,
    val theme: AppTheme = AppTheme.SYSTEM
)
