package com.draroren.librarian.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.settings.ProgressOverlayDirection

// Book cover with optional progress overlay; long press activates an editable progress slider.
@Composable
fun ProgressBookCover(
    localCoverPath: String?,
    title: String,
    progress: Float,
    modifier: Modifier = Modifier,
    size: BookCoverSize? = BookCoverSize.Medium,
    cornerRadius: Dp = 8.dp,
    showProgressOverlay: Boolean = false,
    overlayDirection: ProgressOverlayDirection? = ProgressOverlayDirection.HORIZONTAL,
    overlayOpacity: Float = 0.6f,
    hideCover: Boolean = false,
    borderOnly: Boolean = false,
    onProgressChange: (Float) -> Unit = {},
    onTap: () -> Unit = {},
    isOverlayActive: Boolean = false,
    onOverlayActivate: () -> Unit = {},
    onDragStart: () -> Unit = {},
    onDragEnd: (Float) -> Unit = {},
    remoteCoverUrl: String? = null
) {
    var isSliderActive by remember { mutableStateOf(false) }
    // Local copy of progress so the cover and slider follow a drag at once, without waiting for
    // the caller to pass the new value back.
    var currentProgress by remember { mutableStateOf(progress) }
    // Stays IntSize.Zero until the first layout pass. SliderOverlay receives it to size its drag
    // area.
    var componentSize by remember { mutableStateOf(IntSize.Zero) }
    // Keyed on progress, so this runs only when the caller's value changes. A value that arrives
    // while the slider is active is not applied later unless progress changes again.
    LaunchedEffect(progress) {
        // Only sync external progress when slider is NOT active
        if (!isSliderActive) {
            currentProgress = progress
        }
    }
    // The caller owns the active state. A long press only calls onOverlayActivate, and the slider
    // shows once the caller sets isOverlayActive.
    LaunchedEffect(isOverlayActive) {
        isSliderActive = isOverlayActive
    }
    Box(
        modifier = modifier
            .onSizeChanged { componentSize = it }
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = {
                        onOverlayActivate()
                    },
                    onTap = {
                        // Only trigger plain tap if the overlay isn't active
                        if (!isOverlayActive) {
                            onTap()
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        if (showProgressOverlay) {
            ProgressOverlayBookCover(
                localCoverPath = localCoverPath,
                title = title,
                progress = currentProgress,
                size = size,
                cornerRadius = cornerRadius,
                overlayDirection = overlayDirection,
                overlayOpacity = overlayOpacity,
                hideCover = hideCover,
                borderOnly = borderOnly,
                modifier = Modifier.fillMaxSize(),
                remoteCoverUrl = remoteCoverUrl
            )
        } else {
            BookCover(
                localCoverPath = localCoverPath,
                title = title,
                modifier = Modifier.fillMaxSize(),
                size = size,
                cornerRadius = cornerRadius,
                remoteCoverUrl = remoteCoverUrl
            )
        }
        // When state becomes active, we show a slider overlay
        if (isSliderActive) {
            // Declared after the cover in the Box, so it draws on top and receives pointer input
            // first.
            SliderOverlay(
                progress = currentProgress,
                direction = overlayDirection,
                componentSize = componentSize,
                onValueChange = {
                    currentProgress = it
                    onProgressChange(it)
                },
                onDragStart = onDragStart,
                onDragEnd = onDragEnd,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
