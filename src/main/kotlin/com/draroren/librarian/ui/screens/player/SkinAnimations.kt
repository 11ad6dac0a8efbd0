/*
 * Turns a skin's AnimationTrigger into either media playback or a keyframe-driven
 * AnimatedTransform. keyframesOf builds a keyframe list sorted by time, and interpolate samples
 * that list at a normalized time from 0 to 1. easingFor maps easing names to curves, and both the
 * trigger level and each segment use it. rememberIdleTransform ties these together: an infinite
 * transition drives progress from 0 to 1 over the trigger's duration, and interpolate turns each
 * progress value into a transform. Lottie and image-sequence triggers skip keyframes and render
 * through SkinMediaTrigger instead.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.draroren.librarian.domain.player2.AnimationKeyframe
import com.draroren.librarian.domain.player2.AnimationTrigger

/**
 * Default-constructed transform, returned whenever there are no keyframes to sample.
 */
private val EMPTY_TRANSFORM = AnimatedTransform()

/**
 * Null or unknown names fall back to linear. For "spring", the first control point's y of 1.56
 * makes the curve overshoot past 1 before it settles.
 */
fun easingFor(name: String?): Easing = when (name) {
    "spring" -> CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)
    "ease-in" -> CubicBezierEasing(0.42f, 0f, 1f, 1f)
    "ease-out" -> CubicBezierEasing(0f, 0f, 0.58f, 1f)
    "ease-in-out" -> CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
    else -> LinearEasing
}

/**
 * Explicit keyframes are sorted by at, which the first/last searches in interpolate depend on.
 * Without them, a two-frame track runs from identity at 0 to the trigger's own scalar fields at 1.
 */
internal fun keyframesOf(trigger: AnimationTrigger): List<AnimationKeyframe> {
    val kfs = trigger.keyframes
    if (!kfs.isNullOrEmpty()) {
        return kfs.sortedBy { it.at }
    }
    return listOf(
        AnimationKeyframe(
            at = 0f,
            scale = 1f,
            translateX = 0f,
            translateY = 0f,
            rotation = 0f,
            alpha = 1f,
        ),
        AnimationKeyframe(
            at = 1f,
            scale = trigger.scale,
            translateX = trigger.translateX,
            translateY = trigger.translateY,
            rotation = trigger.rotation,
            alpha = trigger.alpha,
        ),
    )
}

/**
 * Null fields take identity defaults: scale and alpha become 1, offsets and rotation become 0.
 */
private fun toTransform(kf: AnimationKeyframe) = AnimatedTransform(
    scale = kf.scale ?: 1f,
    translateX = kf.translateX ?: 0f,
    translateY = kf.translateY ?: 0f,
    rotation = kf.rotation ?: 0f,
    alpha = kf.alpha ?: 1f,
)

private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

/**
 * Times before the first keyframe or after the last clamp to those frames. For keyframes at 0, 0.5
 * and 1 with time 0.75, start is 0.5 and end is 1, so local = 0.25 / 0.5 = 0.5 before easing.
 */
internal fun interpolate(keyframes: List<AnimationKeyframe>, time: Float): AnimatedTransform {
    if (keyframes.isEmpty()) return EMPTY_TRANSFORM
    if (keyframes.size == 1 || time <= keyframes.first().at) return toTransform(keyframes.first())
    if (time >= keyframes.last().at) return toTransform(keyframes.last())
    // The clamps above leave time strictly inside the range, so both searches always find a frame.
    val end = keyframes.first { it.at >= time }
    val start = keyframes.last { it.at <= time }
    // When a keyframe sits exactly at time, start and end are the same frame, which avoids
    // dividing by zero.
    if (start.at == end.at) return toTransform(end)
    val local = (time - start.at) / (end.at - start.at)
    // The destination keyframe's easing shapes the segment leading into it.
    val eased = easingFor(end.easing).transform(local)
    return AnimatedTransform(
        scale = lerp(start.scale ?: 1f, end.scale ?: 1f, eased),
        translateX = lerp(start.translateX ?: 0f, end.translateX ?: 0f, eased),
        translateY = lerp(start.translateY ?: 0f, end.translateY ?: 0f, eased),
        rotation = lerp(start.rotation ?: 0f, end.rotation ?: 0f, eased),
        alpha = lerp(start.alpha ?: 1f, end.alpha ?: 1f, eased),
    )
}

@Composable
fun rememberSkinAnimationController(): SkinAnimationController = remember { SkinAnimationController() }

fun isMediaEngine(trigger: AnimationTrigger): Boolean =
    trigger.engine == "lottie" || trigger.engine == "imageSequence"

/**
 * Engines other than the two media engines report false.
 */
fun isMediaLooping(trigger: AnimationTrigger): Boolean = when (trigger.engine) {
    "lottie" -> trigger.lottieLoop
    "imageSequence" -> trigger.imageSequenceLoop
    else -> false
}

/** Renders the media (Lottie / image-sequence) for a triggered animation. */
@Composable
fun SkinMediaTrigger(trigger: AnimationTrigger) {
    // Any other engine, or a null file path, renders nothing.
    when (trigger.engine) {
        "lottie" -> trigger.lottieFile?.let { path ->
            SkinLottieAnimation(path, trigger.lottieLoop, trigger.lottieSpeed)
        }
        "imageSequence" -> trigger.imageSequenceFile?.let { path ->
            SkinAnimatedImage(path, trigger.imageSequenceLoop)
        }
    }
}

/** Looping idle motion for a keyframe animation element. */
@Composable
fun rememberIdleTransform(trigger: AnimationTrigger): AnimatedTransform {
    if (trigger.engine != "keyframes") return EMPTY_TRANSFORM
    // Keyed on trigger, so the list is rebuilt only when the trigger changes.
    val keyframes = remember(trigger) { keyframesOf(trigger) }
    val transition = rememberInfiniteTransition(label = "skin-idle")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = trigger.duration.toInt().coerceAtLeast(1),
                easing = easingFor(trigger.easing),
            ),
            repeatMode = if (trigger.repeatMode == "reverse") RepeatMode.Reverse else RepeatMode.Restart,
        ),
        label = "skin-idle-progress",
    )
    // The trigger's easing has already shaped progress, and interpolate then applies each
    // segment's easing on top of it.
    return interpolate(keyframes, progress)
}
