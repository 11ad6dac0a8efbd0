/*
 * Builds the PlaybackState that the skin picker previews. skinPreviewPlaybackState picks the
 * current book first, then the stable downloaded book, and converts it field by field. Any zero,
 * blank or missing value is filled from a SkinPreviewDemoBookConfig. With neither book, the demo
 * config itself is converted. Both paths compute times, ratios and remaining time with the same
 * ui.util formatters, so they fill the same fields.
 */
package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.model.Book
import com.draroren.librarian.ui.util.formatDuration
import com.draroren.librarian.ui.util.formatTimeRemaining
import com.draroren.librarian.ui.util.formatTimeRemainingHuman
import com.draroren.librarian.ui.util.toSpeedString

/** Default book shown when previewing skins without a real book. */
val DefaultSkinPreviewDemoBookConfig = SkinPreviewDemoBookConfig(
    title = "The Martian",
    author = "Andy Weir",
    localCoverPath = "resource://drawable/demo_martian_cover",
    remoteCoverUrl = null,
    durationMs = 39_187_000L,
    positionMs = 8_142_000L,
    playbackSpeed = 1.25f,
    chapterTitle = "Sol 6",
    chapterDurationMs = 1_744_000L,
    chapterPositionMs = 738_000L,
)

/** Book to preview in the skin picker — current playback if any, else the stable downloaded book. */
internal fun selectSkinPreviewBook(
    currentBook: Book?,
    stableDownloadedBook: Book?,
): Book? = currentBook ?: stableDownloadedBook

/**
 * Builds [PlaybackState] for skin preview. Uses the selected book when available and falls back to
 * [demoConfig] otherwise and for zero / missing metadata.
 */
internal fun skinPreviewPlaybackState(
    currentBook: Book?,
    stableDownloadedBook: Book?,
    demoConfig: SkinPreviewDemoBookConfig = DefaultSkinPreviewDemoBookConfig,
): PlaybackState {
    // A current book always wins, even when a stable downloaded book is also present.
    val book = selectSkinPreviewBook(currentBook, stableDownloadedBook)
    return if (book != null) {
        book.toSkinPreviewPlaybackState(demoConfig)
    } else {
        // Only reached when both books are null, so every field comes from the config.
        demoConfig.toSkinPreviewPlaybackState()
    }
}

/**
 * Both books are null, so this always returns the DefaultSkinPreviewDemoBookConfig preview.
 */
internal fun sampleSkinPreviewPlaybackState(): PlaybackState =
    skinPreviewPlaybackState(currentBook = null, stableDownloadedBook = null)

/**
 * demoConfig is used only for values the book lacks. The title, id and cover always come from the
 * book.
 */
private fun Book.toSkinPreviewPlaybackState(
    demoConfig: SkinPreviewDemoBookConfig,
): PlaybackState {
    // Tries durationMs, then duration multiplied by 1000, then the demo length. A value of zero or
    // less counts as missing, so a 0 ms book gets the demo's 39_187_000 ms.
    val totalMs = durationMs.takeIf { it > 0 }
        ?: duration?.let { it * 1000L }?.takeIf { it > 0 }
        ?: demoConfig.durationMs
    // Without a saved position, keep the demo's progress ratio on the book's length.
    val position = positionMs.takeIf { it > 0 }
        ?: (totalMs * demoConfig.positionMs / demoConfig.durationMs)
    // getOrElse returns null for an empty list or an out-of-range index, and the code below treats
    // that as a chapter starting at 0.
    val chapter = chapters.getOrElse(currentChapterIndex ?: 0) { null }
    val chapterDurationMs = chapter?.durationMs?.takeIf { it > 0 } ?: demoConfig.chapterDurationMs
    // The clamp keeps the offset within the chapter. With no chapter and a scaled position of
    // 2_077_729 (10_000_000 × 8_142_000 / 39_187_000), the offset is capped at 1_744_000, so the
    // chapter bar shows as full.
    val chapterPositionMs = (position - (chapter?.startTimeMs ?: 0L))
        .coerceIn(0, chapterDurationMs)
    // The same speed feeds every time-remaining value, for both the book and the chapter.
    val speed = playbackSpeed?.takeIf { it > 0f } ?: demoConfig.playbackSpeed

    // Fields may come from the demo, so the preview always renders the book layout.
    return PlaybackState(
        bookTitle = title,
        bookAuthor = author ?: "",
        bookId = id,
        localCoverPath = localCoverPath,
        remoteCoverUrl = coverUrl.takeIf { it.isNotBlank() },
        currentTime = formatDuration(position),
        totalTime = formatDuration(totalMs),
        position = if (totalMs > 0) position.toFloat() / totalMs else 0f,
        speed = speed.toSpeedString(),
        timeRemaining = formatTimeRemaining(position, totalMs, speed),
        timeRemainingHuman = formatTimeRemainingHuman(position, totalMs, speed),
        chapterTitle = chapter?.title?.takeIf { it.isNotBlank() } ?: demoConfig.chapterTitle,
        chapterPosition = if (chapterDurationMs > 0) chapterPositionMs.toFloat() / chapterDurationMs else 0f,
        chapterCurrentTime = formatDuration(chapterPositionMs),
        chapterTotalTime = formatDuration(chapterDurationMs),
        chapterTimeRemaining = formatTimeRemaining(chapterPositionMs, chapterDurationMs, speed),
        chapterTimeRemainingHuman =
            formatTimeRemainingHuman(chapterPositionMs, chapterDurationMs, speed),
    )
}

/**
 * No fallbacks apply here. The default config gives about 0.208 book progress and 738_000 /
 * 1_744_000 ≈ 0.423 chapter progress.
 */
private fun SkinPreviewDemoBookConfig.toSkinPreviewPlaybackState(): PlaybackState {
    return PlaybackState(
        bookTitle = title,
        bookAuthor = author,
        localCoverPath = localCoverPath,
        remoteCoverUrl = remoteCoverUrl,
        currentTime = formatDuration(positionMs),
        totalTime = formatDuration(durationMs),
        position = if (durationMs > 0) positionMs.toFloat() / durationMs else 0f,
        speed = playbackSpeed.toSpeedString(),
        timeRemaining = formatTimeRemaining(positionMs, durationMs, playbackSpeed),
        timeRemainingHuman = formatTimeRemainingHuman(positionMs, durationMs, playbackSpeed),
        chapterTitle = chapterTitle,
        chapterPosition = if (chapterDurationMs > 0) chapterPositionMs.toFloat() / chapterDurationMs else 0f,
        chapterCurrentTime = formatDuration(chapterPositionMs),
        chapterTotalTime = formatDuration(chapterDurationMs),
        chapterTimeRemaining =
            formatTimeRemaining(chapterPositionMs, chapterDurationMs, playbackSpeed),
        chapterTimeRemainingHuman =
            formatTimeRemainingHuman(chapterPositionMs, chapterDurationMs, playbackSpeed),
    )
}
