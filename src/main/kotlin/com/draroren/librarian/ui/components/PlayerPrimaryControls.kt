/*
 * Lays out a media player's control row: a central play/pause button flanked by up to three
 * control buttons on each side. PlayerPrimaryControls turns two integer sizes into dp values and
 * passes each side button to PlayerControlButtonImpl. That function enlarges long-press buttons,
 * enforces minimum touch sizes and chooses one of three layouts. Long-press buttons go to
 * InternalLongPressIconButton, which turns raw pointer gestures into tap, long-press-start and
 * long-press-end callbacks. The play button ignores input while disabled or loading, and shows a
 * spinner in place of its icon while loading.
 */
package com.draroren.librarian.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draroren.librarian.domain.audio.PlaybackState
import com.draroren.librarian.ui.util.stringResource

/**
 * Uses a circular Box with its own gesture detection instead of a button, so that one press can
 * report both a start and an end. The longPressTriggered flag ties the three gesture callbacks
 * together.
 */
@Composable
private fun InternalLongPressIconButton(
    onTap: () -> Unit,
    onLongPressStart: () -> Unit,
    onLongPressEnd: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector,
    contentDescription: String,
    iconSize: Dp
) {
    // Remembered without keys, so the flag survives recomposition. It is reset at every press so
    // that an earlier long press cannot suppress the next tap.
    var longPressTriggered by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(CircleShape)
            .pointerInput(enabled) {
                // The pointerInput block is keyed on enabled, so toggling it restarts detection.
                // When disabled, the block returns at once and the box reacts to no pointer input.
                if (enabled) {
                    // onPress runs on every down event, before the tap or long press is decided.
                    // tryAwaitRelease suspends until the pointer lifts or the gesture is
                    // cancelled.
                    detectTapGestures(
                        // Reports the end of a long press once the pointer is released
                        onPress = {
                            longPressTriggered = false
                            tryAwaitRelease()
                            if (longPressTriggered) {
                                // tryAwaitRelease returns false on cancellation instead of
                                // throwing, and its result is ignored here. A cancelled long press
                                // therefore still reports its end.
                                onLongPressEnd()
                            }
                        },
                        onTap = {
                            if (!longPressTriggered) {
                                // The flag check keeps a tap from firing for a press that already
                                // counted as a long press.
                                onTap()
                            }
                        },
                        onLongPress = {
                            longPressTriggered = true
                            onLongPressStart()
                        }
                    )
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize)
        )
    }
}

/**
 * Touch target minimums differ by kind of button: 60dp for long-press buttons and 56dp for the
 * rest.
 */
@Composable
fun PlayerControlButtonImpl(
    button: PlayerControlButton,
    buttonSize: Dp,
    iconSize: Dp,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    colors: IconButtonColors? = null
) {
    val baseMinTouch = 56.dp
    val longPressMinTouch = 60.dp
    // Long-press buttons grow by 10% before the floor applies. For example, 48dp becomes 52.8dp
    // and is then raised to 60dp, while a plain 48dp button becomes 56dp.
    val effectiveButtonSize = if (button.isLongPressButton) {
        (buttonSize * 1.10f).coerceAtLeast(longPressMinTouch)
    } else {
        buttonSize.coerceAtLeast(baseMinTouch)
    }
    val boostedIcon = if (button.isLongPressButton) (iconSize * 1.10f) else iconSize
    // Caps the icon at 85% of the button. With a 24dp icon on a long-press button, min(26.4, 51)
    // keeps 26.4dp. An 80dp icon on a 56dp button would be cut to 47.6dp.
    val effectiveIconSize = minOf(boostedIcon, effectiveButtonSize * 0.85f)
    
    // Both callbacks must be non-null. If either is missing, a long-press button falls back to the
    // plain button below, and only onTap stays active.
    if (button.isLongPressButton && button.onLongPressStart != null && button.onLongPressEnd != null) {
        InternalLongPressIconButton(
            onTap = button.onTap,
            onLongPressStart = button.onLongPressStart,
            onLongPressEnd = button.onLongPressEnd,
            icon = button.icon,
            contentDescription = button.contentDescription,
            modifier = modifier.size(effectiveButtonSize),
            enabled = enabled,
            iconSize = effectiveIconSize
        )
    } else {
        // Two-line layout for buttons with labels
        if (button.label != null) {
            // The label layout keeps the same square size, so the icon shrinks another 15% to make
            // room for the 10sp text. For example, a 24dp icon becomes 20.4dp.
            ExpressiveIconButton(
                onClick = button.onTap,
                modifier = modifier.size(effectiveButtonSize),
                enabled = enabled,
                colors = colors ?: IconButtonDefaults.iconButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Column(
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = button.icon,
                        contentDescription = button.contentDescription,
                        modifier = Modifier.size(effectiveIconSize * 0.85f)
                    )
                    Text(
                        text = button.label,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 10.sp
                    )
                }
            }
        } else {
            // A button without a label gets just the icon at the capped size. The color fallback
            // matches the labeled layout.
            ExpressiveIconButton(
                onClick = button.onTap,
                modifier = modifier.size(effectiveButtonSize),
                enabled = enabled,
                colors = colors ?: IconButtonDefaults.iconButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Icon(
                    imageVector = button.icon,
                    contentDescription = button.contentDescription,
                    modifier = Modifier.size(effectiveIconSize)
                )
            }
        }
    }
}

/**
 * Each side list is truncated to its first three entries, and the play button sits between two
 * rows of equal weight.
 */
@Composable
fun PlayerPrimaryControls(
    isLoading: Boolean,
    playbackState: PlaybackState,
    enabled: Boolean,
    leftButtons: List<PlayerControlButton> = emptyList(),
    rightButtons: List<PlayerControlButton> = emptyList(),
    onPlayPause: () -> Unit,
    onPlayLongPress: () -> Unit = {},
    modifier: Modifier = Modifier,
    buttonSizeDp: Int = 48,
    iconSizeDp: Int = 24,
    playButtonColors: IconButtonColors? = null,
    controlButtonColors: IconButtonColors? = null
) {
    val buttonSize = buttonSizeDp.dp
    val iconSize = iconSizeDp.dp
    // The play button is 25% larger and its icon 10% larger: the defaults 48 and 24 give 60dp and
    // 26.4dp. These sizes skip the minimum-touch floors used for side buttons.
    val playButtonSize = (buttonSizeDp * 1.25).dp
    val playIconSize = (iconSizeDp * 1.1).dp

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The side rows share the leftover width equally, which keeps the play button centered
        // however many buttons each side holds. Arrangement.End packs the left buttons toward the
        // center.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Buttons beyond the third are never drawn. Spacers of 6dp go only between buttons,
            // not after the last one.
            leftButtons.take(3).forEachIndexed { index, button ->
                PlayerControlButtonImpl(
                    button = button,
                    buttonSize = buttonSize,
                    iconSize = iconSize,
                    enabled = enabled,
                    colors = controlButtonColors
                )
                if (index < leftButtons.take(3).size - 1) {
                    Spacer(modifier = Modifier.width(6.dp))
                }
            }
            // The 10dp gap before the play button appears only when the left side has buttons.
            if (leftButtons.isNotEmpty()) {
                Spacer(modifier = Modifier.width(10.dp))
            }
        }

        val isPlaying = playbackState == PlaybackState.PLAYING
        // The play button changes shape with state: 8dp corners while playing, 20dp corners
        // otherwise.
        val playButtonShape = if (isPlaying) {
            RoundedCornerShape(8.dp)
        } else {
            RoundedCornerShape(20.dp)
        }

        // Keyed on its inputs, the lambda keeps the same identity across recompositions until one
        // of them changes. It also repeats the enabled and loading guard applied to the button
        // itself.
        val stableOnPlayPause = remember(enabled, isLoading, onPlayPause) {
            {
                if (enabled && !isLoading) onPlayPause()
            }
        }

        ExpressiveFilledIconButton(
            onClick = stableOnPlayPause,
            modifier = Modifier
                .size(playButtonSize)
                .pointerInput(enabled, isLoading, onPlayLongPress) {
                    if (enabled && !isLoading) {
                        detectTapGestures(
                            onLongPress = { onPlayLongPress() }
                        )
                    }
                },
            enabled = enabled && !isLoading,
            shape = playButtonShape,
            colors = playButtonColors ?: IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        ) {
            if (isLoading) {
                // The spinner takes 75% of the icon size, so 26.4dp becomes 19.8dp at the
                // defaults. It uses onPrimary so it stays visible on the filled container.
                CircularProgressIndicator(
                    modifier = Modifier.size(playIconSize * 0.75f),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 3.dp
                )
            } else {
                val icon = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow
                // The content description comes from string keys and follows the icon, naming the
                // action a tap would perform.
                val cd = if (isPlaying) stringResource("player_cd_pause") else stringResource("player_cd_play")
                Icon(
                    imageVector = icon,
                    contentDescription = cd,
                    modifier = Modifier.size(playIconSize)
                )
            }
        }

        // Mirrors the left row, with Arrangement.Start packing these buttons toward the center and
        // the 10dp gap placed before them.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (rightButtons.isNotEmpty()) {
                Spacer(modifier = Modifier.width(10.dp))
            }
            rightButtons.take(3).forEachIndexed { index, button ->
                PlayerControlButtonImpl(
                    button = button,
                    buttonSize = buttonSize,
                    iconSize = iconSize,
                    enabled = enabled,
                    colors = controlButtonColors
                )
                if (index < rightButtons.take(3).size - 1) {
                    Spacer(modifier = Modifier.width(6.dp))
                }
            }
        }
    }
}

/**
 * Previews the playing state with no side buttons, so only the pause icon with 8dp corners
 * appears.
 */
@Preview
@Composable
fun PlayerPrimaryControlsPreview() {
    MaterialTheme {
        PlayerPrimaryControls(
            isLoading = false,
            playbackState = PlaybackState.PLAYING,
            enabled = true,
            onPlayPause = {},
            onPlayLongPress = {}
        )
    }
}
