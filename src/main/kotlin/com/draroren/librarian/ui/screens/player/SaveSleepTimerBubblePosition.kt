package com.draroren.librarian.ui.screens.player

import com.draroren.librarian.domain.settings.SettingsManager

/**
 * Persists the dropped [finalX]/[finalY] sleep-timer-bubble offset, flagged as landscape
 * when [isPortrait] is false.
 */
internal suspend fun saveSleepTimerBubblePosition(
    settingsManager: SettingsManager,
    finalX: Float,
    finalY: Float,
    isPortrait: Boolean
) {
    // The third argument is true for landscape, hence the negation of isPortrait.
    settingsManager.updateSleepTimerBubblePosition(finalX, finalY, !isPortrait)
}
