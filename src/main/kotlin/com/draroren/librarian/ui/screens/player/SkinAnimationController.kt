package com.draroren.librarian.ui.screens.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.draroren.librarian.domain.player2.AnimationKeyframe
import com.draroren.librarian.domain.player2.AnimationTrigger

/**
 * Drives a skin element's transform animation for a "keyframes" trigger.
 * Triggers of any other engine are ignored by {@link play}.
 */
@Stable
class SkinAnimationController {
    private val progress = Animatable(0f)

    /** The keyframe list of the trigger most recently played. */
    private var activeFrames: List<AnimationKeyframe> by mutableStateOf(emptyList())

    /** The live, interpolated rig transform for the active keyframe list. */
    val transform: AnimatedTransform
        get() = interpolate(activeFrames, progress.value)

    /**
     * Plays [trigger]'s keyframes, repeating it [AnimationTrigger.repeat] times
     * (at least once), either restarting or reversing each pass.
     */
    suspend fun play(trigger: AnimationTrigger) {
        // Other engines leave the current animation untouched.
        if (trigger.engine != "keyframes") return
        activeFrames = keyframesOf(trigger)
        // Replays always begin from the first keyframe.
        progress.snapTo(0f)
        val spec = tween<Float>(trigger.duration.toInt().coerceAtLeast(1), easing = easingFor(trigger.easing))
        // Zero or negative repeat still plays once; repeat 3 gives three passes.
        val repeatCount = if (trigger.repeat <= 0) 1 else trigger.repeat
        repeat(repeatCount) { iteration ->
            progress.animateTo(1f, spec)
            // Reverse mode plays each pass forward then back, ending at 0 and taking twice the
            // duration.
            if (trigger.repeatMode == "reverse") {
                progress.animateTo(0f, spec)
            } else if (iteration < repeatCount - 1) {
                progress.snapTo(0f)
            }
        }
    }
}
