package com.draroren.librarian.ui.screens.player

import androidx.compose.ui.graphics.Color

import com.draroren.librarian.domain.player2.DimensionConfig
import com.draroren.librarian.domain.player2.SkinDimensions
import com.draroren.librarian.domain.player2.SkinElement

import kotlin.math.abs

/** Light colors, used on dark backgrounds. */
private val DEBUG_PALETTE_LIGHT = listOf(
    Color(0xFFFF9999), // light red
    Color(0xFFFFCC88), // light orange
    Color(0xFF99FF99), // light green
    Color(0xFF88FFEE), // light aqua
    Color(0xFF99CCFF), // light blue
    Color(0xFFCC99FF), // light purple
    Color(0xFFFF99EE), // light pink
    Color(0xFFFFFF88), // light yellow
    Color(0xFFAAFFAA), // pale green
    Color(0xFFFFBB88)  // light peach
)

/** Dark colors, used on light backgrounds. */
private val DEBUG_PALETTE_DARK = listOf(
    Color(0xFFCC1100), // deep red
    Color(0xFFBB6600), // deep orange
    Color(0xFF006600), // deep green
    Color(0xFF006677), // deep teal
    Color(0xFF0044BB), // deep blue
    Color(0xFF550099), // deep purple
    Color(0xFFAA0055), // deep crimson
    Color(0xFF887700), // olive
    Color(0xFF004444), // dark teal
    Color(0xFF662200)  // brown
)

/** Evaluates a manifest binding string against live player state. */
fun resolveBindingCondition(binding: String, playbackState: PlaybackState): Boolean = when (binding) {
    "isPlaying" -> playbackState.isPlaying
    "sleepTimerActive" -> playbackState.sleepTimerActive
    "!isPlaying" -> !playbackState.isPlaying
    "!sleepTimerActive" -> !playbackState.sleepTimerActive
    else -> true
}

/**
 * Returns [declared] if it has positive width/height, otherwise returns the
 * default [DimensionConfig] for the requested orientation.
 */
fun usableSkinDimensions(declared: DimensionConfig, isPortrait: Boolean): DimensionConfig = when {
    // Both sides must be positive; zero or negative in either falls back to the defaults.
    declared.width > 0 && declared.height > 0 -> declared
    isPortrait -> SkinDimensions().portrait
    else -> SkinDimensions().landscape
}

/**
 * Picks a debug tint for an element so it stays readable against its parent's background.
 */
private fun debugColorForElement(elementId: String, parentBackground: Color?): Color {
    // The same id always gives the same slot; both palettes hold 10 colors, so one index serves
    // either.
    val index = abs(elementId.hashCode()) % DEBUG_PALETTE_LIGHT.size
    val luminance = if (parentBackground != null) {
        // Weighted sum of the 0..1 channels: pure white gives 1.0, pure red 0.2126.
        0.2126f * parentBackground.red + 0.7152f * parentBackground.green + 0.0722f * parentBackground.blue
    } else {
        // Above the 0.25 cutoff, so the dark palette is used.
        0.5f // assume light if no parent
    }
    // Only quite dark parents get light colors; mid gray (0.5) still gets a dark one.
    return if (luminance < 0.25f) DEBUG_PALETTE_LIGHT[index] else DEBUG_PALETTE_DARK[index]
}

/**
 * Resolves whether an element should render. Bound elements follow the
 * playback state; unbound elements use their declared visibility.
 */
internal fun isElementVisible(
    element: SkinElement,
    playbackState: PlaybackState
): Boolean {
    val visibleBinding = element.visibleBinding
    // A binding overrides the declared visibility; binding strings it does not recognize resolve
    // to true.
    if (visibleBinding != null) {
        return resolveBindingCondition(visibleBinding, playbackState)
    }
    return element.visible
}
