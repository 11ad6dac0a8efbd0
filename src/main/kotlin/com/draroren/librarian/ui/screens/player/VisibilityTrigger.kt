package com.draroren.librarian.ui.screens.player

import androidx.compose.runtime.MutableState

import com.draroren.librarian.domain.player2.AnimationDefinition
import com.draroren.librarian.domain.player2.AnimationTrigger

/**
 * Visibility-change trigger.
 *
 * The first run records [isVisible] in [contentShown], marks [visibilitySeen]
 * and fires nothing. Afterwards, becoming visible marks the content as shown
 * and fires `onShow`; becoming hidden while shown fires `onHide` and then
 * marks the content as hidden.
 */
internal suspend fun runVisibilityTrigger(
    isVisible: Boolean,
    elementAnimation: AnimationDefinition,
    visibilitySeen: MutableState<Boolean>,
    contentShown: MutableState<Boolean>,
    controller: SkinAnimationController,
    mediaOverlay: MutableState<AnimationTrigger?>,
) {
    // The first run only seeds the state, so the starting visibility fires no animation.
    if (!visibilitySeen.value) {
        contentShown.value = isVisible
        visibilitySeen.value = true
        return
    }
    // Fires onShow on every visible run, even if the content was already shown.
    if (isVisible) {
        contentShown.value = true
        elementAnimation.onShow?.let {
            fireTrigger(controller, mediaOverlay, it)
        }
    } else if (contentShown.value) {
        elementAnimation.onHide?.let {
            fireTrigger(controller, mediaOverlay, it)
        }
        // Cleared only after onHide is fired, so the content still counts as shown during that
        // call.
        contentShown.value = false
    }
}
