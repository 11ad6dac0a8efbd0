package com.draroren.librarian.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * A text component that automatically scrolls horizontally when the text is too long to fit
 * @param text The text to display
 * @param modifier Modifier to be applied to the text container
 * @param style Text style (font, size, etc.)
 * @param color Text color
 * @param backgroundColor Background color (if any)
 * @param maxWidth Maximum width for the container
 * @param scrollEnabled Whether scrolling is enabled
 * @param delayBeforeScroll Delay in milliseconds before starting to scroll (default: 2000ms)
 * @param scrollSpeed Speed of scrolling in pixels per second (default: 50f)
 * @param pauseAtEnd Pause duration at the end before looping (default: 1000ms)
 */
@Composable
fun ScrollingText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    backgroundColor: Color? = null,
    maxWidth: Dp = 200.dp,
    scrollEnabled: Boolean = true,
    delayBeforeScroll: Long = 2000,
    scrollSpeed: Float = 50f,
    pauseAtEnd: Long = 1000
) {
    val density = LocalDensity.current
    // Keyed on text, so a new string starts as non-scrolling until the effect below re-evaluates
    // it.
    val needsScrolling = remember(text) { mutableStateOf(false) }
    val textWidth = remember(text) { mutableStateOf(0f) }
    val containerWidth = remember { mutableStateOf(0f) }

    // Calculate if scrolling is needed
    LaunchedEffect(text, maxWidth) {
        // Approximate text width from the font size
        val approximateTextWidth = text.length * with(density) { style.fontSize.toPx() } * 0.6f
        // Width is estimated, not measured, as characters × font size in px × 0.6. For example, 40
        // characters at 16sp with density 2 gives 40 × 32 × 0.6 = 768px, against 200dp = 400px, so
        // the text scrolls.
        val maxWidthPx = with(density) { maxWidth.toPx() }

        textWidth.value = approximateTextWidth
        containerWidth.value = maxWidthPx
        needsScrolling.value = scrollEnabled && approximateTextWidth > maxWidthPx
    }

    // Scrolling animation
    val scrollState = remember { Animatable(0f) }

    LaunchedEffect(needsScrolling.value, text) {
        if (needsScrolling.value) {
            delay(delayBeforeScroll)

            // Runs until this effect is cancelled, which happens when needsScrolling or text
            // changes or the composable leaves composition.
            while (true) {
                // Calculate scroll distance (text width minus container width, with some padding)
                val scrollDistance = textWidth.value - containerWidth.value + 20f
                // The duration keeps the speed constant. For example, (768 − 400 + 20) = 388px at
                // 50 px/s gives 7760 ms.
                val scrollDuration = (scrollDistance / scrollSpeed * 1000).toInt()

                // Scroll to end
                scrollState.animateTo(
                    targetValue = -scrollDistance,
                    animationSpec = tween(
                        durationMillis = scrollDuration,
                        easing = LinearEasing
                    )
                )

                // Pause at end
                delay(pauseAtEnd)

                // Reset to start
                scrollState.snapTo(0f)

                // Pause before next scroll
                delay(delayBeforeScroll)
            }
        } else {
            // Clears any leftover offset when the text no longer needs scrolling.
            scrollState.snapTo(0f)
        }
    }

    // Padding comes after background, so the coloured, clipped area includes the padding.
    val backgroundModifier = if (backgroundColor != null) {
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(backgroundColor)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    } else {
        Modifier
    }

    // Only the maximum width is capped, so short text keeps its natural width.
    Box(
        modifier = modifier
            .widthIn(max = maxWidth)
            .then(backgroundModifier),
        contentAlignment = Alignment.TopStart
    ) {
        // Visible overflow while scrolling stops the shifted text from being ellipsized.
        // Otherwise, long text is cut with an ellipsis at the container edge.
        Text(
            text = text,
            style = style,
            color = color,
            maxLines = 1,
            overflow = if (needsScrolling.value) TextOverflow.Visible else TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.offset(x = with(density) { scrollState.value.toDp() })
        )
    }
}

/**
 * A scrolling text variant specifically styled for titles
 */
@Composable
fun ScrollingTitleText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    backgroundColor: Color? = null,
    textColor: Color = MaterialTheme.colorScheme.onSurface
) {
    ScrollingText(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium.copy(
            fontWeight = FontWeight.Medium
        ),
        color = textColor,
        backgroundColor = backgroundColor,
        maxWidth = 250.dp,
        scrollEnabled = enabled
    )
}
