package com.draroren.librarian.ui.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import io.github.aakira.napier.Napier

/**
 * Circular icon button in which a tap calls onTap and a long press calls onLongPressStart, then
 * onLongPressEnd when it is released or cancelled.
 */
@Composable
fun PlayerLongPressIconButton(
    onTap: () -> Unit,
    onLongPressStart: () -> Unit,
    onLongPressEnd: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector,
    contentDescription: String,
) {
    // Remembered across recompositions, set when a long click fires and cleared when that press is
    // released or cancelled, so the click handler can tell that a long press is under way.
    var isLongPressing by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val currentOnLongPressEnd by rememberUpdatedState(onLongPressEnd)
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            if (isLongPressing && (interaction is PressInteraction.Release || interaction is PressInteraction.Cancel)) {
                isLongPressing = false
                currentOnLongPressEnd()
            }
        }
    }

    // Combine the provided modifier with click behavior
    val combinedModifier =
        modifier
            .clip(CircleShape)
            .combinedClickable(
                enabled = enabled,
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onLongClick = {
                    Napier.d("Long click start for $contentDescription", tag = "LongPress")
                    isLongPressing = true
                    onLongPressStart()
                },
                onClick = {
                    Napier.d("Tap for $contentDescription", tag = "LongPress")
                    if (!isLongPressing) {
                        // A tap is dropped while a long press is under way.
                        onTap()
                    }
                },
            )

    // The modifier clips to a circle before adding click handling, so the press ripple follows the
    // circle, not the square box.
    Box(
        modifier = combinedModifier,
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier =
                Modifier
                    .size(32.dp),
        )
    }
}

@Preview
@Composable
fun PlayerLongPressIconButtonPreview() {
    MaterialTheme {
        PlayerLongPressIconButton(
            onTap = {},
            onLongPressStart = {},
            onLongPressEnd = {},
            icon = Icons.Default.PlayArrow,
            contentDescription = "Skip forward 1m",
        )
    }
}
