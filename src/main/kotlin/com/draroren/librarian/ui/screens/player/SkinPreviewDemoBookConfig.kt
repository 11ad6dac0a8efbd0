package com.draroren.librarian.ui.screens.player

/** Bundled fallback for the skin picker when no real book is available. */
data class SkinPreviewDemoBookConfig(
    val title: String,
    val author: String,
    /** Local cover URI, e.g. a bundled drawable resource. */
    val localCoverPath: String?,
    /** Remote cover URL. */
    val remoteCoverUrl: String?,
    /** Full book length in milliseconds. */
    val durationMs: Long,
    /** Preview playhead in the book, in milliseconds. */
    val positionMs: Long,
    val playbackSpeed: Float,
    val chapterTitle: String,
    /** Active chapter length in milliseconds. */
    val chapterDurationMs: Long,
    /** Playhead offset within the active chapter. */
    val chapterPositionMs: Long,
)
