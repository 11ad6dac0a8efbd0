/*
 * Holds the optional details attached to a stats event as one serializable record, where each kind
 * of event fills only the fields it needs and leaves the rest null or false. Callers build
 * instances through the companion factories rather than the constructor. Each factory takes the
 * values its event kind requires as non-null parameters and forwards the optional book identity
 * (path plus fallback title, author and, for most kinds, series) unchanged. The appearance,
 * app-open and default-settings factories set no book identity, and the equalizer and voice-boost
 * factories set only path, title and author. No factory validates ranges or cross-checks values;
 * everything is stored as given, and copy() can add fields to a factory's result.
 */
package com.draroren.librarian.domain.model

import com.draroren.librarian.domain.audio.EqualizerSettings
import kotlinx.serialization.Serializable

/**
 * Metadata for stats events.
 */
@Serializable
data class EventMetadata(
    // Playback speed
    val playbackSpeed: Float? = null,

    // Chapter changes
    val chapterIndex: Int? = null,
    val chapterName: String? = null,

    // Bookmark events
    val bookmarkId: String? = null,
    val bookmarkNote: String? = null,

    // Book completion
    val manuallyMarked: Boolean = false,
    val completionCount: Int? = null,

    // Session tracking
    val listeningDurationMs: Long? = null,
    val sessionDurationMs: Long? = null,
    val adjustedDurationMs: Long? = null,
    val pauseCount: Int? = null,

    // Book identification
    val bookPath: String? = null,
    val fallbackTitle: String? = null,
    val fallbackAuthor: String? = null,
    val fallbackSeries: String? = null,
    val fallbackSeriesNumber: String? = null,

    // Appearance events
    val skinId: String? = null,
    val themeId: String? = null,

    // Equalizer settings
    val equalizerSettings: EqualizerSettings? = null,

    // Voice Boost level
    val voiceBoost: Int? = null,

    // Default settings change events
    val defaultPlaybackSpeed: Float? = null,
    val defaultEqualizerSettings: EqualizerSettings? = null,
    val defaultVoiceBoost: Int? = null,

    // App open event
    val platform: String? = null
) {
    /**
     * The factories are called as EventMetadata.forX(...) without an instance, and each call
     * returns a new record.
     */
    companion object {
        /**
         * Every field keeps its default here: all nullable fields are null and manuallyMarked is
         * false. Data-class equality makes any EventMetadata() built with no arguments equal to
         * this value, so metadata == EMPTY tests whether an event carries no details.
         */
        val EMPTY = EventMetadata()

        /**
         * Only playbackSpeed is required; chapter, listening duration and book identity stay null
         * unless passed. The parameter order differs from the constructor's, but the named
         * arguments map each value to the field of the same name. For example, forPlayback(1.5f,
         * chapterIndex = 3) yields speed 1.5, chapter 3 and nothing else set.
         */
        fun forPlayback(
            playbackSpeed: Float,
            chapterIndex: Int? = null,
            chapterName: String? = null,
            bookPath: String? = null,
            fallbackTitle: String? = null,
            fallbackAuthor: String? = null,
            fallbackSeries: String? = null,
            fallbackSeriesNumber: String? = null,
            listeningDurationMs: Long? = null
        ) = EventMetadata(
            playbackSpeed = playbackSpeed,
            chapterIndex = chapterIndex,
            chapterName = chapterName,
            listeningDurationMs = listeningDurationMs,
            bookPath = bookPath,
            fallbackTitle = fallbackTitle,
            fallbackAuthor = fallbackAuthor,
            fallbackSeries = fallbackSeries,
            fallbackSeriesNumber = fallbackSeriesNumber
        )

        /**
         * The note parameter is stored in bookmarkNote. The bookmark id is required, but the note
         * may be null, as for a bookmark with no text.
         */
        fun forBookmark(
            bookmarkId: String,
            note: String? = null,
            bookPath: String? = null,
            fallbackTitle: String? = null,
            fallbackAuthor: String? = null,
            fallbackSeries: String? = null,
            fallbackSeriesNumber: String? = null
        ) = EventMetadata(
            bookmarkId = bookmarkId,
            bookmarkNote = note,
            bookPath = bookPath,
            fallbackTitle = fallbackTitle,
            fallbackAuthor = fallbackAuthor,
            fallbackSeries = fallbackSeries,
            fallbackSeriesNumber = fallbackSeriesNumber
        )

        /**
         * All four session numbers are required and stored as given. Nothing checks that
         * adjustedDurationMs relates to sessionDurationMs or that pauseCount is non-negative. The
         * chapter and listening-duration fields stay null here.
         */
        fun forSessionEnd(
            sessionDurationMs: Long,
            adjustedDurationMs: Long,
            playbackSpeed: Float,
            pauseCount: Int,
            bookPath: String? = null,
            fallbackTitle: String? = null,
            fallbackAuthor: String? = null,
            fallbackSeries: String? = null,
            fallbackSeriesNumber: String? = null
        ) = EventMetadata(
            sessionDurationMs = sessionDurationMs,
            adjustedDurationMs = adjustedDurationMs,
            playbackSpeed = playbackSpeed,
            pauseCount = pauseCount,
            bookPath = bookPath,
            fallbackTitle = fallbackTitle,
            fallbackAuthor = fallbackAuthor,
            fallbackSeries = fallbackSeries,
            fallbackSeriesNumber = fallbackSeriesNumber
        )

        /**
         * This is the only factory that sets manuallyMarked to true. completionCount defaults to
         * 1, so forManualCompletion(bookPath = p) records a count of 1 for book p.
         */
        fun forManualCompletion(
            completionCount: Int = 1,
            bookPath: String? = null,
            fallbackTitle: String? = null,
            fallbackAuthor: String? = null,
            fallbackSeries: String? = null,
            fallbackSeriesNumber: String? = null
        ) = EventMetadata(
            manuallyMarked = true,
            completionCount = completionCount,
            bookPath = bookPath,
            fallbackTitle = fallbackTitle,
            fallbackAuthor = fallbackAuthor,
            fallbackSeries = fallbackSeries,
            fallbackSeriesNumber = fallbackSeriesNumber
        )

        /**
         * Unlike forManualCompletion, manuallyMarked keeps its false default and completionCount
         * has no default, so the caller must supply the count. playbackSpeed may be attached or
         * left null. When the other fields match, that flag is the only difference between this
         * result and a manual completion's.
         */
        fun forBookFinish(
            completionCount: Int,
            playbackSpeed: Float? = null,
            bookPath: String? = null,
            fallbackTitle: String? = null,
            fallbackAuthor: String? = null,
            fallbackSeries: String? = null,
            fallbackSeriesNumber: String? = null
        ) = EventMetadata(
            playbackSpeed = playbackSpeed,
            completionCount = completionCount,
            bookPath = bookPath,
            fallbackTitle = fallbackTitle,
            fallbackAuthor = fallbackAuthor,
            fallbackSeries = fallbackSeries,
            fallbackSeriesNumber = fallbackSeriesNumber
        )

        /**
         * Create metadata for skin change event.
         */
        fun forSkinChange(skinId: String) = EventMetadata(
            skinId = skinId
        )

        /**
         * Create metadata for theme change event.
         */
        fun forThemeChange(themeId: String) = EventMetadata(
            themeId = themeId
        )

        /**
         * Create metadata for app open event.
         */
        fun forAppOpen(platform: String) = EventMetadata(
            platform = platform
        )

        /**
         * Create metadata for equalizer settings change during playback.
         */
        fun forEqChanged(
            equalizerSettings: EqualizerSettings,
            bookPath: String? = null,
            fallbackTitle: String? = null,
            fallbackAuthor: String? = null
        ) = EventMetadata(
            equalizerSettings = equalizerSettings,
            bookPath = bookPath,
            fallbackTitle = fallbackTitle,
            fallbackAuthor = fallbackAuthor
        )

        /**
         * Create metadata for Voice Boost level change during playback.
         */
        fun forVoiceBoostChanged(
            voiceBoost: Int,
            bookPath: String? = null,
            fallbackTitle: String? = null,
            fallbackAuthor: String? = null
        ) = EventMetadata(
            voiceBoost = voiceBoost,
            bookPath = bookPath,
            fallbackTitle = fallbackTitle,
            fallbackAuthor = fallbackAuthor
        )

        /**
         * Create metadata for default settings change.
         */
        fun forDefaultSettingsChanged(
            defaultPlaybackSpeed: Float? = null,
            defaultEqualizerSettings: EqualizerSettings? = null,
            defaultVoiceBoost: Int? = null
        ) = EventMetadata(
            defaultPlaybackSpeed = defaultPlaybackSpeed,
            defaultEqualizerSettings = defaultEqualizerSettings,
            defaultVoiceBoost = defaultVoiceBoost
        )
    }
}
