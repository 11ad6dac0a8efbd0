/*
 * Writes the chosen offsets into the two caller-owned mutable states, X first and then Y, so
 * anything reading those states moves the bubble; the settings value is read again for each axis.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draroren.librarian.domain.settings.AppSettings

/**
 * Restores the sleep-timer bubble's saved offsets for the current orientation, falling back
 * to the defaults passed in by the caller. Each axis (X and Y) falls back independently.
 */
internal fun applySleepTimerBubblePosition(
    isPortrait: Boolean,
    sleepTimerBubblePortraitInitialOffsetX: Float,
    sleepTimerBubbleLandscapeInitialOffsetX: Float,
    sleepTimerBubblePortraitInitialOffsetY: Float,
    sleepTimerBubbleLandscapeInitialOffsetY: Float,
    settingsState: State<AppSettings>,
    sleepTimerBubbleOffsetXState: MutableState<Float>,
    sleepTimerBubbleOffsetYState: MutableState<Float>
) {
    // Only null falls back, so a saved 0f is kept; for example, portrait with no saved X and a
    // portrait default of 40f gives 40f.
    val offsetX = if (isPortrait) settingsState.value.sleepTimerBubblePortraitX
        ?: if (isPortrait) sleepTimerBubblePortraitInitialOffsetX else sleepTimerBubbleLandscapeInitialOffsetX
    else settingsState.value.sleepTimerBubbleLandscapeX
        ?: if (isPortrait) sleepTimerBubblePortraitInitialOffsetX else sleepTimerBubbleLandscapeInitialOffsetX

    sleepTimerBubbleOffsetXState.value = offsetX

    // Y is picked the same way but separately, so a saved Y of 120f with no saved X gives the
    // default X and 120f.
    val offsetY = if (isPortrait) settingsState.value.sleepTimerBubblePortraitY
        ?: if (isPortrait) sleepTimerBubblePortraitInitialOffsetY else sleepTimerBubbleLandscapeInitialOffsetY
    else settingsState.value.sleepTimerBubbleLandscapeY
        ?: if (isPortrait) sleepTimerBubblePortraitInitialOffsetY else sleepTimerBubbleLandscapeInitialOffsetY

    sleepTimerBubbleOffsetYState.value = offsetY
}
