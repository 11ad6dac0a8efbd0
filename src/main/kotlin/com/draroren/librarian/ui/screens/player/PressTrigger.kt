package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.AnimationDefinition
import com.draroren.librarian.domain.player2.AnimationTrigger

/**
 * Press-change trigger.
 *
 * Skips the first run; afterwards fires onPress or onRelease depending on
 * the current [isPressed] value.
 */
internal suspend fun runPressTrigger(
    elementAnimation: AnimationDefinition,
    pressSeen: MutableState<Boolean>,
    isPressed: MutableState<Boolean>,
    controller: SkinAnimationController,
    mediaOverlay: MutableState<AnimationTrigger?>,
) {
    // The first run sees the initial value, not a change, so nothing fires at startup.
    if (!pressSeen.value) {
        pressSeen.value = true
        return
    }
    // Chosen from the current press value; a null handler for that direction fires nothing.
    val trigger = if (isPressed.value) elementAnimation.onPress else elementAnimation.onRelease
    trigger?.let { fireTrigger(controller, mediaOverlay, it) }
}
