/*
 * Groups a parsed skin manifest, a color theme and a sample playback state into one immutable
 * value.
 */
package com.draroren.librarian

import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinManifest
import com.draroren.librarian.ui.screens.player.PlaybackState

internal data class LoadedPreviewSkin(
    val manifest: SkinManifest,
    val theme: ColorTheme,
    val samplePlaybackState: PlaybackState,
)
