/*
 * Shows the now-playing book's cover in the player, with one portrait and one landscape variant.
 * Both compute a progress fraction from the playback position, read overlay options from the
 * player customization settings, and hand everything to ProgressBookCover. The portrait variant
 * turns seek and drag fractions back into milliseconds before calling its callbacks. The landscape
 * variant passes the raw fractions on to its caller. When no book is loaded, portrait shows a
 * clickable placeholder icon and landscape draws nothing.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.AppSettings
import com.draroren.librarian.ui.screens.player.PlayerUiState

/**
 * Portrait cover. Its callbacks receive absolute positions in milliseconds, computed by scaling
 * the cover's fraction by the current duration.
 */
@Composable
fun PlayerCoverSectionPortrait(
    uiState: PlayerUiState,
    settings: AppSettings,
    onSeekTo: (Long) -> Unit,
    onTogglePlayPause: () -> Unit,
    isOverlayActive: Boolean,
    onOverlayActivate: () -> Unit,
    modifier: Modifier = Modifier,
    onDragStart: () -> Unit = {},
    onDragEnd: (Long) -> Unit = {},
) {
    val book = uiState.playbackInfo.book
    if (book != null) {
        // A duration of zero or less yields 0f instead of dividing by it, so no NaN or infinite
        // value reaches the overlay. For example, 30_000 ms into 120_000 ms gives 0.25.
        val progress = if (uiState.playbackInfo.durationMs > 0) {
            uiState.playbackInfo.currentPositionMs.toFloat() / uiState.playbackInfo.durationMs
        } else 0f

        // The caller's modifier is applied after fillMaxWidth, so it can further constrain the
        // measured width and height.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().then(modifier)) {
            // The square side is the smaller of the full width and 60% of the height. At 400dp by
            // 800dp that gives min(400, 480) = 400dp, and at 400dp by 500dp it gives 300dp.
            val maxCoverSize = minOf(maxWidth, maxHeight * 0.6f)
            Box(modifier = Modifier.fillMaxWidth().background(Color.Transparent), contentAlignment = Alignment.Center) {
                // clipToBounds keeps the progress overlay and any drag feedback inside the square.
                Box(modifier = Modifier.size(maxCoverSize).background(Color.Transparent).clipToBounds(), contentAlignment = Alignment.TopStart) {
                    // Fractions from seeking and drag release are multiplied by durationMs. For
                    // example, 0.5 of 120_000 ms seeks to 60_000 ms. A blank cover URL becomes
                    // null.
                    ProgressBookCover(
                        localCoverPath = book.localCoverPath,
                        title = book.title,
                        progress = progress,
                        modifier = Modifier.fillMaxSize(),
                        size = BookCoverSize.ExtraLarge,
                        showProgressOverlay = settings.playerCustomization.showProgressOverlay,
                        overlayDirection = settings.playerCustomization.progressOverlayDirection,
                        overlayOpacity = settings.playerCustomization.progressOverlayOpacity,
                        hideCover = settings.playerCustomization.progressOverlayHideCover,
                        borderOnly = settings.playerCustomization.progressOverlayBorderOnly,
                        onProgressChange = { onSeekTo((it * uiState.playbackInfo.durationMs).toLong()) },
                        onTap = { onTogglePlayPause() },
                        isOverlayActive = isOverlayActive,
                        onOverlayActivate = onOverlayActivate,
                        onDragStart = onDragStart,
                        onDragEnd = { onDragEnd((it * uiState.playbackInfo.durationMs).toLong()) },
                        remoteCoverUrl = book.coverUrl?.takeIf { it.isNotBlank() },
                    )
                }
            }
        }
    } else {
        // Fallback when the book is null: a square primary-colored tile with 16dp rounded corners.
        // It still toggles play and pause on tap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .then(modifier)
                .clipToBounds()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.primary)
                .clickable { onTogglePlayPause() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.LibraryBooks,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/**
 * Landscape cover. Unlike portrait, it forwards progress and drag-end fractions unchanged, so the
 * caller must convert them to a position itself.
 */
@Composable
fun PlayerCoverSectionLandscape(
    uiState: PlayerUiState,
    settings: AppSettings,
    onProgressChange: (Float) -> Unit,
    onTap: () -> Unit,
    isOverlayActive: Boolean,
    onOverlayActivate: () -> Unit,
    modifier: Modifier = Modifier,
    onDragStart: () -> Unit = {},
    onDragEnd: (Float) -> Unit = {},
) {
    // With no book loaded this returns before emitting anything, so the layout reserves no space
    // for the cover.
    val book = uiState.playbackInfo.book ?: return
    val progress = if (uiState.playbackInfo.durationMs > 0) {
        uiState.playbackInfo.currentPositionMs.toFloat() / uiState.playbackInfo.durationMs
    } else 0f

    // The square size comes from the caller's modifier. aspectRatio then fixes height to equal
    // width, and clipping keeps the overlay within it.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .background(Color.Transparent)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Uses the Large cover size, where portrait uses ExtraLarge. Blank cover URLs are passed
        // as null, as in portrait.
        ProgressBookCover(
            localCoverPath = book.localCoverPath,
            title = book.title,
            progress = progress,
            modifier = Modifier.fillMaxSize(),
            size = BookCoverSize.Large,
            showProgressOverlay = settings.playerCustomization.showProgressOverlay,
            overlayDirection = settings.playerCustomization.progressOverlayDirection,
            overlayOpacity = settings.playerCustomization.progressOverlayOpacity,
            hideCover = settings.playerCustomization.progressOverlayHideCover,
            borderOnly = settings.playerCustomization.progressOverlayBorderOnly,
            onProgressChange = onProgressChange,
            onTap = onTap,
            isOverlayActive = isOverlayActive,
            onOverlayActivate = onOverlayActivate,
            onDragStart = onDragStart,
            onDragEnd = onDragEnd,
            remoteCoverUrl = book.coverUrl?.takeIf { it.isNotBlank() },
        )
    }
}

@Composable
@Preview
fun PlayerCoverPortraitPreview() {
}

@Composable
@Preview
fun PlayerCoverLandscapePreview() {
}
