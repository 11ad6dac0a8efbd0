/*
 * Draws skin text and icons with the skin element's glow or drop shadow, and draws a lock badge in
 * the corner of a button. The private effectShadow turns the element's glow or shadow settings
 * into a single Compose Shadow, scaled to the skin. SkinTextWithEffects uses that Shadow as a text
 * shadow, and SkinIconWithEffects turns it into an elevation shadow. Colors come from hex strings
 * through getSkinColorOrNull.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.SkinElement

/** The element's glow (when enabled) or else its shadow, scaled to the skin, as a text shadow. */
private fun SkinElement.effectShadow(tint: Color, scaleX: Float, scaleY: Float): Shadow? {
    // An enabled glow wins over the shadow, so when both are enabled only the glow is drawn.
    val glow = textGlow?.takeIf { it.enabled }
    if (glow != null) {
        // A missing or unparseable glow color falls back to the text tint, so the glow matches the
        // text.
        val c = glow.color?.let { getSkinColorOrNull(it) } ?: tint
        // A glow is a centred shadow whose blur is blurRadius × intensity × scaleY; for example 8
        // × 1.5 × 2 gives 24.
        return Shadow(c.copy(alpha = glow.opacity), Offset.Zero, glow.blurRadius * glow.intensity * scaleY)
    }
    // Returns null when neither effect is enabled.
    val shadow = textShadow?.takeIf { it.enabled } ?: return null
    // An absent or bad shadow color defaults to black.
    val c = shadow.color?.let { getSkinColorOrNull(it) } ?: Color.Black
    // Offsets scale on their own axis, but the blur scales by scaleY alone.
    return Shadow(c.copy(alpha = shadow.opacity), Offset(shadow.offsetX * scaleX, shadow.offsetY * scaleY), shadow.blurRadius * scaleY)
}

/**
 * Any parse failure, such as non-hex characters or more than 16 digits, yields null instead of
 * throwing.
 */
private fun getSkinColorOrNull(hex: String): Color? = runCatching {
    val clean = hex.removePrefix("#")
    val v = clean.toLong(16)
    // The Long is read as ARGB: six digits such as "#336699" get full alpha added, and any other
    // length is used as-is.
    Color(if (clean.length == 6) 0xFF000000L or v else v)
}.getOrNull()

/** Skin text in [tint] with the element's text shadow or glow. */
@Composable
fun SkinTextWithEffects(
    text: String,
    tint: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    textAlign: TextAlign?,
    element: SkinElement,
    scaleX: Float,
    scaleY: Float,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    style: TextStyle = LocalTextStyle.current,
) {
    // The element's effect replaces only the shadow in the given style; the other arguments still
    // override the style as usual.
    Text(
        text = text,
        modifier = modifier,
        color = tint,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
        softWrap = softWrap,
        style = style.copy(shadow = element.effectShadow(tint, scaleX, scaleY)),
    )
}

/** A skin icon in [tint]; a glow or shadow on the element draws as a soft elevation shadow. */
@Composable
fun SkinIconWithEffects(
    imageVector: ImageVector,
    contentDescription: String?,
    tint: Color,
    element: SkinElement,
    scaleX: Float,
    scaleY: Float,
    modifier: Modifier = Modifier,
) {
    val effect = element.effectShadow(tint, scaleX, scaleY)
    // Elevation is half the effect's blur taken as dp, so a blur of 24 gives 12.dp, tinted with
    // the effect's color and alpha.
    val m = if (effect != null) modifier.shadow((effect.blurRadius / 2f).dp, ambientColor = effect.color, spotColor = effect.color) else modifier
    Icon(imageVector = imageVector, contentDescription = contentDescription, tint = tint, modifier = m)
}

/** The small lock badge drawn in the top-right corner of a jump-locked button. */
@Composable
fun CornerLockIcon(tint: Color, maxWidth: Dp, maxHeight: Dp) {
    // The badge is 30% of the smaller side with a floor of 10.dp; 48×40 gives 12.dp, while 20×30
    // gives 6 and is raised to 10.dp.
    val size = (minOf(maxWidth, maxHeight) * 0.3f).coerceAtLeast(10.dp)
    // The full-size Box overlays the parent so the icon can align to its top-right corner.
    Box(Modifier.fillMaxSize()) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = tint, modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(size))
    }
}
