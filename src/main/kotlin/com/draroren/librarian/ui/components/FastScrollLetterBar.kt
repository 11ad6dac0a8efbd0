/*
 * Draws a vertical index of letters and turns presses and drags on it into letter selections,
 * calling onLetterSelected once each time the letter under the finger changes. The pointer handler
 * writes shared state (touch position, dragging flag, selected letter) that the drawing code reads
 * to highlight the active letter and move a floating bubble. Touch mapping and letter layout both
 * use the measured bar height minus the same vertical padding, so a touch lands on the letter
 * drawn under it. Font size scales with the available height per letter and grows by half when the
 * largeFastScrollLetters setting is on.
 */
package com.draroren.librarian.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draroren.librarian.domain.settings.SettingsManager
import org.koin.compose.koinInject

@Composable
fun FastScrollLetterBar(
    onLetterSelected: (Char) -> Unit,
    modifier: Modifier = Modifier,
    alphabet: List<Char> = listOf('#') + ('A'..'Z').toList(),
    textColor: Color = MaterialTheme.colorScheme.primary,
    thumbColor: Color = MaterialTheme.colorScheme.primary
) {
    val settingsManager = koinInject<SettingsManager>()
    // Settings are collected as state, so toggling largeFastScrollLetters recomposes the bar with
    // the new multiplier.
    val settings by settingsManager.settings.collectAsState()
    val letterSizeMultiplier = if (settings.largeFastScrollLetters) 1.5f else 1.0f

    val density = LocalDensity.current
    // Stays 0 until the first layout pass, so resolveLetterFromY returns null and touches before
    // layout select nothing.
    var barHeightPx by remember { mutableStateOf(0f) }
    // Cleared on release, so pressing the same letter again fires the callback again.
    var selectedLetter by remember { mutableStateOf<Char?>(null) }
    var isDragging by remember { mutableStateOf(false) }
    var touchYPx by remember { mutableStateOf(0f) }

    // Padding above and below the letters, also used when mapping touches to letters
    val verticalPaddingDp = 8.dp
    val verticalPaddingPx = with(density) { verticalPaddingDp.toPx() }

    // Example: 27 letters, bar 300px, padding 16px gives activeHeight 268; y=150 becomes 134,
    // fraction 0.5, index 13 ('M', since '#' is index 0). Touches above or below the letters clamp
    // to the first or last letter.
    fun resolveLetterFromY(y: Float): Char? {
        if (barHeightPx <= 0f || alphabet.isEmpty()) return null
        val activeHeight = barHeightPx - (2 * verticalPaddingPx)
        if (activeHeight <= 0f) return null

        // Subtract top padding so the position maps onto the letter area
        val adjustedY = (y - verticalPaddingPx).coerceIn(0f, activeHeight)
        val fraction = adjustedY / activeHeight
        // A fraction of exactly 1.0 would give index alphabet.size, so the index is clamped to the
        // last letter.
        val index = (fraction * alphabet.size).toInt().coerceIn(0, alphabet.lastIndex)
        return alphabet[index]
    }

    fun handleTouch(y: Float) {
        touchYPx = y
        val letter = resolveLetterFromY(y)
        // Dragging within one letter's band does not repeat the callback; only a change of letter
        // does.
        if (letter != null && letter != selectedLetter) {
            selectedLetter = letter
            onLetterSelected(letter)
        }
    }

    Box(
        modifier = modifier
            .width(36.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .width(36.dp)
                .fillMaxHeight()
                .onGloballyPositioned { coordinates ->
                    barHeightPx = coordinates.size.height.toFloat()
                }
                .pointerInput(alphabet) {
                    // Loops for as long as the modifier is attached; pointerInput keyed on
                    // alphabet restarts this loop when the alphabet changes.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            when (event.type) {
                                PointerEventType.Press -> {
                                    isDragging = true
                                    // Only the first pointer's y is used; if there is no change, y
                                    // falls back to 0, which resolves to the top letter.
                                    val y = event.changes.firstOrNull()?.position?.y ?: 0f
                                    handleTouch(y)
                                    event.changes.forEach { it.consume() }
                                }
                                PointerEventType.Move -> {
                                    // Moves count only after a press on this bar, so a drag that
                                    // starts elsewhere and slides over it is ignored.
                                    if (isDragging) {
                                        val y = event.changes.firstOrNull()?.position?.y ?: 0f
                                        handleTouch(y)
                                        event.changes.forEach { it.consume() }
                                    }
                                }
                                PointerEventType.Release -> {
                                    // Clearing both the flag and the letter hides the bubble and
                                    // removes the highlight.
                                    isDragging = false
                                    selectedLetter = null
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        }
                    }
                }
        ) {
            // Example: maxHeight 400dp minus 16dp of padding over 27 letters gives about 14.2dp
            // per letter, which picks 11sp below. Each letter gets at least 6dp.
            val availableHeight = maxHeight - (verticalPaddingDp * 2)
            val letterHeight = if (alphabet.isNotEmpty()) {
                (availableHeight / alphabet.size).coerceAtLeast(6.dp)
            } else {
                // With no letters nothing is drawn below, so this value only keeps the font
                // selection defined.
                12.dp
            }

            // Font size steps down as letters get shorter so the glyphs fit inside their bands.
            val baseFontSize = when {
                letterHeight >= 14.dp -> 11.sp
                letterHeight >= 10.dp -> 9.sp
                letterHeight >= 7.dp -> 7.sp
                else -> 5.sp
            }

            // Apply the multiplier to the dynamic font size
            val fontSize = baseFontSize * letterSizeMultiplier

            // Each letter is placed by an absolute offset instead of a column layout, so its band
            // matches the index arithmetic in resolveLetterFromY.
            alphabet.forEachIndexed { index, char ->
                val isActive = isDragging && selectedLetter == char

                // Absolute Y position matching the touch mapping in resolveLetterFromY
                val topOffsetDp = verticalPaddingDp + (letterHeight * index.toFloat())

                Box(
                    modifier = Modifier
                        .offset(y = topOffsetDp)
                        .size(width = 36.dp, height = letterHeight)
                        .then(
                            if (isActive) {
                                Modifier
                                    .clip(CircleShape)
                                    .background(thumbColor.copy(alpha = 0.25f))
                            } else {
                                Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = char.toString(),
                        color = if (isActive) thumbColor else textColor.copy(alpha = 0.7f),
                        fontSize = fontSize,
                        fontWeight = if (isActive) FontWeight.ExtraBold else FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
        }

        // Floating bubble indicator - round circle overlapping the list to the left
        val indicatorOffsetY = with(density) { (touchYPx - 36.dp.toPx()).coerceAtLeast(0f).toDp() }
        // The bubble's top sits 36dp above the touch point and is clamped to 0 so it never rises
        // past the bar's top edge. The -48dp x offset moves it left of the bar, over the list. It
        // shows only while dragging and while a letter has been resolved.
        AnimatedVisibility(
            visible = isDragging && selectedLetter != null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (-48).dp, y = indicatorOffsetY),
            enter = scaleIn(transformOrigin = TransformOrigin(1f, 0.5f)) + fadeIn(),
            exit = scaleOut(transformOrigin = TransformOrigin(1f, 0.5f)) + fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(thumbColor),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = selectedLetter?.toString() ?: "",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Preview
@Composable
fun FastScrollLetterBarPreview() {
    // Renders the bar with a no-op callback and the default '#', A–Z alphabet and theme colors.
    FastScrollLetterBar(
        onLetterSelected = {},
        modifier = Modifier
    )
}
