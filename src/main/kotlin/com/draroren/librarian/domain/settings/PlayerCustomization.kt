/*
 * Bundles player display and control options into one immutable, serializable value, where every
 * field has a default so a bare constructor call yields the stock settings.
 */
package com.draroren.librarian.domain.settings

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx.serialization treats it as optional, so decoding
 * input that lacks a key takes the default instead of failing; as all fields are val, changes go
 * through copy.
 */
@Serializable
data class PlayerCustomization(
    val showProgressAboveCover: Boolean = true,
    val showChapterInfo: Boolean = true,
    val showSpeedButton: Boolean = true,
    val showBookmarkButton: Boolean = true,
    val enableSwipeGestures: Boolean = true,
    val showTimeRemaining: Boolean = true,
    val compactProgressText: Boolean = false,
    val showFullProgressBar: Boolean = true,
    val showProgressOverlay: Boolean = false,
    val progressOverlayDirection: ProgressOverlayDirection = ProgressOverlayDirection.HORIZONTAL,
    val progressOverlayOpacity: Float = 0.6f,
    val progressOverlayHideCover: Boolean = false,
    val progressOverlayBorderOnly: Boolean = false,
    val showSkip10Seconds: Boolean = false,
    val showSkip1Minute: Boolean = false,
    val showSkip10Minutes: Boolean = true,
    val showSecondButtonRow: Boolean = false
)
