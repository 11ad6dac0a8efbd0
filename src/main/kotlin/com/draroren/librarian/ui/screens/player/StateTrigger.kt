package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.AnimationDefinition
import com.draroren.librarian.domain.player2.AnimationTrigger

/**
 * State-change trigger.
 *
 * Skips the first run; afterwards looks up [activeStateKey] in
 * [AnimationDefinition.onStateChange] and fires the matching
 * [AnimationTrigger]. A null or unmatched key does nothing.
 */
internal suspend fun runStateTrigger(
    activeStateKey: String?,
    stateSeen: MutableState<Boolean>,
    elementAnimation: AnimationDefinition,
    controller: SkinAnimationController,
    mediaOverlay: MutableState<AnimationTrigger?>,
) {
    // The first run sees the initial key, not a change, so it fires nothing.
    if (!stateSeen.value) {
        stateSeen.value = true
        return
    }
    // A null key, a missing map or an unmatched key all return without firing.
    val key = activeStateKey ?: return
    val trigger = elementAnimation.onStateChange?.get(key) ?: return
    fireTrigger(controller, mediaOverlay, trigger)
}
