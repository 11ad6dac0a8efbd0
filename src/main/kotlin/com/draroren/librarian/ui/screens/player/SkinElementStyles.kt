package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import com.draroren.librarian.domain.player2.AnimationTrigger
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.GradientDefinition
import com.draroren.librarian.domain.player2.SkinElement
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Skin text sizes are given for the skin's design size; the desktop draws them as given. */
val skinTextPlatformScale: Float = 1f

/** Parses "#RRGGBB" or "#AARRGGBB"; anything else gives black. */
private fun parseSkinColor(hex: String): Color = try {
    val clean = hex.removePrefix("#")
    val value = clean.toLong(16)
    Color(if (clean.length == 6) 0xFF000000L or value else value)
} catch (_: Exception) {
    Color.Black
}

/**
 * A colour named by a skin: a palette key of the [theme] (primary, background, surface, text,
 * accent, secondaryText, progressActive, progressInactive, timeText, buttonTint, controlButtons,
 * borderColor, overlayColor) or a hex colour. Unset optional palette entries fall back to text or
 * primary.
 */
fun getThemeColor(key: String, theme: ColorTheme): Color {
    val c = theme.colors
    val hex = when (key) {
        "primary" -> c.primary
        "background" -> c.background
        "surface" -> c.surface
        "text" -> c.text
        "accent" -> c.accent
        "secondaryText" -> c.secondaryText ?: c.text
        "progressActive" -> c.progressActive
        "progressInactive" -> c.progressInactive
        "timeText" -> c.timeText
        "buttonTint" -> c.buttonTint ?: c.primary
        "controlButtons" -> c.controlButtons ?: c.primary
        "borderColor" -> c.borderColor ?: c.text
        "overlayColor" -> c.overlayColor ?: c.background
        else -> key
    }
    return parseSkinColor(hex)
}

/**
 * An element's background: its explicit backgroundColor, else the palette entry its themeable
 * "backgroundColor" names; the themeable "backgroundColorAlpha" overrides the alpha. Null when the
 * element declares no background.
 */
fun resolveBackgroundColor(element: SkinElement, theme: ColorTheme): Color? {
    val color = element.backgroundColor?.let { parseSkinColor(it) }
        ?: element.themeable?.get("backgroundColor")?.let { getThemeColor(it, theme) }
        ?: return null
    val alpha = element.themeable?.get("backgroundColorAlpha")?.toFloatOrNull()?.coerceIn(0f, 1f)
    return if (alpha != null) color.copy(alpha = alpha) else color
}

/** The element's background gradient; a dark theme uses backgroundGradientDark when it is set. */
fun resolveGradient(element: SkinElement, theme: ColorTheme): GradientDefinition? =
    (if (theme.colors.isDark()) element.backgroundGradientDark else null) ?: element.backgroundGradient

/**
 * A brush for [gradient] over a [width] x [height] area. Its colours are hex values, or "cover"
 * for the cover's dominant colour. "radial" spreads from the centre; otherwise the gradient runs
 * along [GradientDefinition.angle] degrees (0 = left to right). Fewer than two colours give a
 * solid fill.
 */
fun createGradientBrush(gradient: GradientDefinition, width: Float, height: Float, coverDominantColor: Color?): Brush {
    val colors = gradient.colors.map { if (it == "cover") coverDominantColor ?: Color.Gray else parseSkinColor(it) }
    if (colors.size < 2) return SolidColor(colors.firstOrNull() ?: Color.Transparent)
    if (gradient.type == "radial") {
        return Brush.radialGradient(colors, center = Offset(width / 2f, height / 2f), radius = maxOf(width, height, 1f) / 2f)
    }
    val rad = gradient.angle * PI.toFloat() / 180f
    val dx = cos(rad)
    val dy = sin(rad)
    // Half the projection of the box onto the direction, so the gradient spans the whole area.
    val half = (abs(dx) * width + abs(dy) * height) / 2f
    val cx = width / 2f
    val cy = height / 2f
    return Brush.linearGradient(colors, start = Offset(cx - dx * half, cy - dy * half), end = Offset(cx + dx * half, cy + dy * half))
}

/**
 * A solid background of [color] (none when null) in [shape], faded towards the [backgroundFade] edge ("top",
 * "bottom", "left", "right") by [backgroundFadeAmount] (0..1, default 1); no fade gives a plain fill.
 */
fun createElementBackgroundModifier(
    color: Color?,
    shape: Shape?,
    backgroundFade: String?,
    backgroundFadeAmount: Float?,
): Modifier {
    if (color == null) return Modifier
    val s = shape ?: RectangleShape
    val faded = color.copy(alpha = color.alpha * (1f - (backgroundFadeAmount ?: 1f).coerceIn(0f, 1f)))
    val brush = when (backgroundFade) {
        "top" -> Brush.verticalGradient(listOf(faded, color))
        "bottom" -> Brush.verticalGradient(listOf(color, faded))
        "left" -> Brush.horizontalGradient(listOf(faded, color))
        "right" -> Brush.horizontalGradient(listOf(color, faded))
        else -> return Modifier.background(color, s)
    }
    return Modifier.background(brush, s)
}

/**
 * Plays [trigger]: a Lottie or image-sequence trigger is shown as the element's media overlay,
 * any other goes to the transform [controller].
 */
internal suspend fun fireTrigger(
    controller: SkinAnimationController,
    mediaOverlay: MutableState<AnimationTrigger?>,
    trigger: AnimationTrigger,
) {
    if (isMediaEngine(trigger)) mediaOverlay.value = trigger else controller.play(trigger)
}
