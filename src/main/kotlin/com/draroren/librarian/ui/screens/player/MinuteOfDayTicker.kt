/*
 * Publishes the current minute of the day, re-reading it every 60 seconds until the producing
 * coroutine is cancelled.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.ProduceStateScope
import com.draroren.librarian.domain.player2.SkinRuleMatcher
import kotlinx.coroutines.delay

internal suspend fun ProduceStateScope<Int>.trackMinuteOfDay() {
    while (true) {
        value = SkinRuleMatcher.currentMinuteOfDay()
        delay(60_000L)
    }
}
