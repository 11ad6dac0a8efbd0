/*
 * Draws seekable horizontal progress bars on a Compose Canvas in three styles: a sine-wave active
 * track, a flat track with a vertical or round marker, and a row of bars scaled from amplitude
 * samples. Each indicator keeps a local drag value that replaces the caller's progress while a
 * finger is down, so the bar follows the touch before the caller passes back a new value. All
 * three share interactionModifier, which turns a touch's x position into a 0..1 fraction and sends
 * it both to that local value and to onProgressChange. The wavy style moves its phase with an
 * infinite transition and eases its amplitude with a spring, then hands path building to
 * drawWavyProgress. Two wrappers fix the wave parameters, and previews run each style with local
 * state.
 */
package com.draroren.librarian.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI

/**
 * Wavy progress indicator.
 * Features:
 * - Animated wave pattern when playing
 * - Static flat line when paused
 * - Finger drag to seek (when onProgressChange is provided)
 * - Customizable colors and wave parameters
 */
@Composable
fun WavyProgressIndicator(
    progress: Float,
    onProgressChange: ((Float) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPlaying: Boolean = true,
    mode: ProgressBarMode = ProgressBarMode.DEFAULT,
    waveHeight: Dp = 4.dp,
    waveLength: Dp = 24.dp,
    trackThickness: Dp = 4.dp,
    waveThickness: Dp = 4.dp,
    waveVelocity: Dp = 32.dp,
    activeColor: Color = MaterialTheme.colorScheme.primary,
    inactiveColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    // Animated wave offset for smooth wave motion
    val infiniteTransition = rememberInfiniteTransition(label = "wave_animation")

    // Phase runs from 0 to 1 over and over, and drawWavyProgress multiplies it by the wavelength,
    // so each cycle shifts the wave by one wavelength. Duration is 1000 / velocityPx * 60 ms. For
    // example, 32.dp at density 2 is 64px, which gives 937 ms. 2.dp at density 2 is 4px, which
    // gives 15000 ms. A smaller velocity therefore gives a longer cycle and slower scrolling.
    val waveOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = (1000f / with(LocalDensity.current) { waveVelocity.toPx() } * 60f).toInt(),
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_offset"
    )

    // Set only through the onDragStart and onDragEnd callbacks of interactionModifier. It raises
    // the wave amplitude and keeps the DEFAULT marker tall while a finger is down.
    var isDragging by remember { mutableStateOf(false) }
    // Non-null only between the first touch and release. It overrides progress so the bar tracks
    // the finger even if the caller updates its own state late or not at all.
    var dragProgress by remember { mutableStateOf<Float?>(null) }

    // Animate wave amplitude smoothly when drag/playing state changes
    val waveAmplitudeMultiplier by animateFloatAsState(
        targetValue = when {
            // Dragging takes priority over playing, so a paused bar still shows a 1.5x wave while
            // it is being scrubbed. When neither applies, the target is 0, and the spring settles
            // the wave into a flat line instead of switching at once.
            isDragging -> 1.5f
            isPlaying -> 1f
            else -> 0f
        },
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 400f
        ),
        label = "wave_amplitude"
    )

    val density = LocalDensity.current

    // Not clamped here. Clamping happens when progressWidth is computed, and the raw value is
    // still used in the positive-progress check below.
    val displayProgress = dragProgress ?: progress

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .then(
                interactionModifier(
                    onProgressChange = onProgressChange,
                    enabled = enabled,
                    onDragStart = { isDragging = true },
                    onDragEnd = { isDragging = false; dragProgress = null },
                    onDragProgress = { dragProgress = it }
                )
            )
    ) {
        val width = size.width
        val height = size.height
        val centerY = height / 2f
        // Clamping keeps the wave and marker inside the canvas even if the caller passes a value
        // outside 0..1.
        val progressWidth = width * displayProgress.coerceIn(0f, 1f)

        val waveHeightPx = with(density) { waveHeight.toPx() }
        val waveLengthPx = with(density) { waveLength.toPx() }
        val waveThicknessPx = with(density) { waveThickness.toPx() }
        val trackThicknessPx = with(density) { trackThickness.toPx() }
        // TALL_MARKER thins the grey track to a third of its normal thickness. The wave thickness
        // stays the same.
        val effectiveTrackThickness = if (mode == ProgressBarMode.TALL_MARKER) {
            trackThicknessPx / 3f
        } else {
            trackThicknessPx
        }

        // Draw inactive track (full width)
        drawRoundRect(
            color = inactiveColor,
            topLeft = Offset(0f, centerY - effectiveTrackThickness / 2f),
            size = Size(width, effectiveTrackThickness),
            cornerRadius = CornerRadius(effectiveTrackThickness / 2f)
        )

        // Draw active wavy track with wave amplitude based on state
        if (displayProgress > 0f && progressWidth > 0f) {
            // The amplitude is the dp height scaled by the animated multiplier, so at multiplier 0
            // the path is a straight line at centerY.
            drawWavyProgress(
                width = progressWidth,
                height = height,
                centerY = centerY,
                waveHeight = waveHeightPx * waveAmplitudeMultiplier,
                waveLength = waveLengthPx,
                waveOffset = waveOffset,
                color = activeColor,
                thickness = waveThicknessPx
            )

            // Draw position indicator (vertical line at current position)
            if (mode == ProgressBarMode.DEFAULT) {
                // Uses the unscaled wave height, not the animated multiplier. The marker therefore
                // jumps between two sizes while the wave itself eases.
                val indicatorHeight = when {
                    !isPlaying && !isDragging -> 0f  // Flat when fully paused (not dragging)
                    else -> waveHeightPx
                }
                // Half-length is the wave height plus half the stroke, but never less than one
                // full stroke. For example, with 8px height and a 6px stroke it is 11px while
                // playing. When paused it is max(0 + 3, 6) = 6px, giving a 12px stub.
                val markerHalfHeight = (indicatorHeight + waveThicknessPx / 2f)
                    .coerceAtLeast(waveThicknessPx)
                drawLine(
                    color = activeColor,
                    start = Offset(progressWidth, centerY - markerHalfHeight),
                    end = Offset(progressWidth, centerY + markerHalfHeight),
                    strokeWidth = waveThicknessPx
                )
            }
        }

        // Drawn outside the positive-progress check, so the full-height line shows even at zero
        // progress. The x position is kept at least one stroke width from the left edge, so the
        // line is not cut off by the canvas edge.
        if (mode == ProgressBarMode.TALL_MARKER) {
            drawLine(
                color = activeColor,
                start = Offset(progressWidth.coerceAtLeast(waveThicknessPx), 0f),
                end = Offset(progressWidth.coerceAtLeast(waveThicknessPx), height),
                strokeWidth = waveThicknessPx
            )
        }
    }
}

/**
 * Marker progress indicator with end-style markers
 */
@Composable
fun MarkerProgressIndicator(
    progress: Float,
    onProgressChange: ((Float) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPlaying: Boolean = true,
    mode: ProgressBarMode = ProgressBarMode.DEFAULT,
    activeColor: Color = MaterialTheme.colorScheme.primary,
    inactiveColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    // No onDragStart is passed below, because this style has no amplitude to change. Only the
    // override value is kept.
    var dragProgress by remember { mutableStateOf<Float?>(null) }
    val displayProgress = (dragProgress ?: progress).coerceIn(0f, 1f)
    val density = LocalDensity.current

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .then(
                interactionModifier(
                    onProgressChange = onProgressChange,
                    enabled = enabled,
                    onDragEnd = { dragProgress = null },
                    onDragProgress = { dragProgress = it }
                )
            )
    ) {
        val width = size.width
        val height = size.height
        val centerY = height / 2f
        val progressWidth = width * displayProgress
        
        // Track thickness is a quarter of the canvas height, with a 2px minimum. For example, a
        // 40.dp bar at density 2 (80px) gives 20px, and TALL_MARKER cuts this to about 6.7px.
        val fullTrackThickness = (height * 0.25f).coerceAtLeast(2f)
        val trackThickness = if (mode == ProgressBarMode.TALL_MARKER) {
            fullTrackThickness / 3f
        } else {
            fullTrackThickness
        }
        // The marker keeps the full thickness in every mode, so in TALL_MARKER it is three times
        // as thick as the thinned track.
        val markerThickness = fullTrackThickness  // Keep marker same as track
        
        // Draw inactive track (full width) - same thickness as active
        drawRoundRect(
            color = inactiveColor,
            topLeft = Offset(0f, centerY - trackThickness / 2f),
            size = Size(width, trackThickness),
            cornerRadius = CornerRadius(trackThickness / 2f)
        )

        // Draw active track from start to progress
        if (progressWidth > 0f) {
            drawRoundRect(
                color = activeColor,
                topLeft = Offset(0f, centerY - trackThickness / 2f),
                size = Size(progressWidth, trackThickness),
                cornerRadius = CornerRadius(trackThickness / 2f)
            )

            // Markers are drawn only when progressWidth is positive, so no marker shows at zero
            // progress.
            when (mode) {
                ProgressBarMode.DEFAULT -> {
                    drawLine(
                        color = activeColor,
                        start = Offset(progressWidth, 0f),
                        end = Offset(progressWidth, height),
                        strokeWidth = markerThickness
                    )
                }
                ProgressBarMode.TALL_MARKER -> {
                    drawLine(
                        color = activeColor,
                        start = Offset(progressWidth, 0f),
                        end = Offset(progressWidth, height),
                        strokeWidth = markerThickness
                    )

                    // Radius is 38% of the height, capped at 8.dp. For example, an 80px canvas
                    // gives 30.4px, so the 16px cap applies at density 2.
                    val thumbRadius = (height * 0.38f).coerceAtMost(with(density) { 8.dp.toPx() })
                    drawCircle(
                        color = activeColor,
                        radius = thumbRadius,
                        center = Offset(progressWidth, centerY)
                    )
                }
                // NO_MARKER draws only the filled track.
                ProgressBarMode.NO_MARKER -> Unit
            }
        }
    }
}

/**
 * Waveform progress indicator with vertical bars.
 * When [waveformData] is provided (e.g. from audio samples), draws waveform bars with
 * color split at current position (listened vs not).
 * When waveformData is null or empty, falls back to a solid track with filled progress.
 */
@Composable
fun WaveformProgressIndicator(
    progress: Float,
    waveformData: FloatArray?,
    onProgressChange: ((Float) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    activeColor: Color = MaterialTheme.colorScheme.primary,
    inactiveColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    val density = LocalDensity.current
    // This indicator has no playing or dragging visuals, so only the override value is tracked.
    var dragProgress by remember { mutableStateOf<Float?>(null) }
    val displayProgress = (dragProgress ?: progress).coerceIn(0f, 1f)

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .then(
                interactionModifier(
                    onProgressChange = onProgressChange,
                    enabled = enabled,
                    onDragEnd = { dragProgress = null },
                    onDragProgress = { dragProgress = it }
                )
            )
    ) {
        val width = size.width
        val height = size.height
        val centerY = height / 2f
        val progressX = width * displayProgress

        val trackThicknessPx = with(density) { 2.dp.toPx() }

        // An empty or null array falls through to the plain track. This also avoids dividing the
        // width by zero bars.
        if (waveformData != null && waveformData.isNotEmpty()) {
            // Waveform: vertical bars, color split at progress
            val numBars = waveformData.size
            val barStrokePx = with(density) { 1.5.dp.toPx() }
            // Each bar gets an equal slot of the width and sits in the middle of its slot. For
            // example, 100 bars on 1000px means 10px slots with centers at 5, 15, 25, and so on.
            val barSpacing = width / numBars
            val minBarHalfHeight = trackThicknessPx
            // The tallest bar reaches 92% of the half-height, which leaves room for the round
            // caps.
            val maxBarHalfHeight = centerY * 0.92f

            for (i in 0 until numBars) {
                val value = waveformData[i].coerceIn(0f, 1f)
                // Maps the sample value linearly from the 2.dp minimum up to the maximum. For
                // example, on a 96px canvas at density 2 the range is 4..44.16px, so a value of
                // 0.5 gives about 24.1px.
                val barHalfHeight = minBarHalfHeight + value * (maxBarHalfHeight - minBarHalfHeight)
                val x = (i + 0.5f) * barSpacing
                // A bar counts as listened when its center x is at or before the progress x. For
                // example, the bar centered at 445px is active when progress is 0.45 on a 1000px
                // canvas, since the progress x is 450px.
                val isListened = x <= progressX
                val color = if (isListened) activeColor else inactiveColor
                drawLine(
                    color = color,
                    start = Offset(x, centerY - barHalfHeight),
                    end = Offset(x, centerY + barHalfHeight),
                    strokeWidth = barStrokePx,
                    cap = StrokeCap.Round
                )
            }
        } else {
            // Fallback: solid track with filled progress (no audio data)
            drawRoundRect(
                color = inactiveColor,
                topLeft = Offset(0f, centerY - trackThicknessPx / 2f),
                size = Size(width, trackThicknessPx),
                cornerRadius = CornerRadius(trackThicknessPx / 2f)
            )
            // The active fill is skipped when progress is zero, so no zero-width rounded rectangle
            // is drawn.
            if (progressX > 0f) {
                drawRoundRect(
                    color = activeColor,
                    topLeft = Offset(0f, centerY - trackThicknessPx / 2f),
                    size = Size(progressX, trackThicknessPx),
                    cornerRadius = CornerRadius(trackThicknessPx / 2f)
                )
            }
        }
    }
}

/**
 * Audio player optimized wavy progress indicator
 */
@Composable
fun WavyAudioProgressIndicator(
    progress: Float,
    onProgressChange: ((Float) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPlaying: Boolean = true,
    mode: ProgressBarMode = ProgressBarMode.DEFAULT,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    // Long, slow waves for the main player. Because the colors are taken from the theme here, this
    // wrapper offers no color parameters.
    WavyProgressIndicator(
        progress = progress,
        onProgressChange = onProgressChange,
        modifier = modifier,
        enabled = enabled,
        isPlaying = isPlaying,
        mode = mode,
        waveHeight = 4.dp,
        waveLength = 60.dp,
        trackThickness = 5.dp,
        waveThickness = 3.dp,
        waveVelocity = 2.dp,  // Lower = slower animation (2dp = very slow scroll)
        activeColor = MaterialTheme.colorScheme.primary,
        inactiveColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
        interactionSource = interactionSource
    )
}

/**
 * Chapter progress indicator with smaller waves
 */
@Composable
fun WavyChapterProgressIndicator(
    progress: Float,
    onProgressChange: ((Float) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPlaying: Boolean = true,
    mode: ProgressBarMode = ProgressBarMode.DEFAULT,
    activeColor: Color = MaterialTheme.colorScheme.primary,
    inactiveColor: Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    // Shorter, faster waves for chapter bars. Unlike the audio wrapper, it passes the caller's
    // colors through.
    WavyProgressIndicator(
        progress = progress,
        onProgressChange = onProgressChange,
        modifier = modifier,
        enabled = enabled,
        isPlaying = isPlaying,
        mode = mode,
        waveHeight = 3.dp,
        waveLength = 48.dp,
        trackThickness = 4.dp,
        waveThickness = 4.dp,
        waveVelocity = 4.dp,
        activeColor = activeColor,
        inactiveColor = inactiveColor,
        interactionSource = interactionSource
    )
}

/**
 * Creates the interaction modifier for progress indicators.
 * Supports optional drag start/end callbacks for wave amplitude animation.
 */
fun interactionModifier(
    onProgressChange: ((Float) -> Unit)?,
    enabled: Boolean,
    onDragStart: (() -> Unit)? = null,
    onDragEnd: (() -> Unit)? = null,
    onDragProgress: ((Float) -> Unit)? = null
): Modifier {
    // When the callback is missing or the bar is disabled, a plain Modifier is returned, so no
    // gesture handling is attached at all.
    return if (onProgressChange != null && enabled) {
        // Keyed on the callbacks, so the gesture handler is restarted with the current ones when
        // they change between recompositions.
        Modifier.pointerInput(onProgressChange, onDragStart, onDragEnd, onDragProgress) {
            // Handles one press-to-release sequence per pass, then waits for the next press.
            awaitEachGesture {
                // Wait for first touch
                val down = awaitFirstDown()
                // Converts the touch x to a fraction of the element width, clamped to 0..1. For
                // example, x = 75 on a 300px bar gives 0.25, and a touch past either end gives 0
                // or 1.
                val progress = (down.position.x / size.width).coerceIn(0f, 1f)
                // The local drag state is updated before onProgressChange runs, so the indicator
                // shows the new position at once.
                onDragStart?.invoke()
                onDragProgress?.invoke(progress)
                onProgressChange(progress)
                // Consuming the down event stops parent scroll or click handlers from also acting
                // on this touch.
                down.consume()

                // Track drag movements
                var pointer = down
                while (true) {
                    val event = awaitPointerEvent()
                    // Follows only the pointer that started the gesture. Extra fingers cannot keep
                    // the drag alive after that pointer lifts.
                    val change = event.changes.firstOrNull { it.id == pointer.id }

                    // If pointer lifted or no change, end drag
                    if (change == null || !change.pressed) {
                        // Ending the drag clears the local override, and the bar falls back to the
                        // caller's progress.
                        onDragEnd?.invoke()
                        break
                    }

                    // Keeps the newest change for that pointer id, ready for the next pass of the
                    // loop.
                    pointer = change

                    // Calculate progress based on x position
                    event.changes.forEach { pointerInputChange ->
                        if (pointerInputChange.pressed) {
                            // Every pressed pointer reports a position, so with several fingers
                            // down, the last one in the event list sets the final value for that
                            // event.
                            val progress = (pointerInputChange.position.x / size.width).coerceIn(0f, 1f)
                            onDragProgress?.invoke(progress)
                            onProgressChange(progress)
                            pointerInputChange.consume()
                        }
                    }

                    // Check if any pointer is still pressed
                    if (event.changes.none { it.pressed }) {
                        onDragEnd?.invoke()
                        break
                    }
                }
            }
        }
    } else {
        Modifier
    }
}

/**
 * Draw wavy progress line with smooth sine wave
 */
private fun DrawScope.drawWavyProgress(
    width: Float,
    height: Float,
    centerY: Float,
    waveHeight: Float,
    waveLength: Float,
    waveOffset: Float,
    color: Color,
    thickness: Float
) {
    // Sine wave with an angular frequency of 2π per wavelength, in radians per pixel. For example,
    // a 120px wavelength gives about 0.0524. The phase shift of up to one wavelength wraps back
    // without a visible jump, because the sine repeats every wavelength.
    val path = Path()
    val frequency = (2 * PI / waveLength).toFloat()
    val offsetPixels = waveOffset * waveLength

    // Generate wave points
    val points = mutableListOf<Offset>()
    // Samples every 2px from x = 0 up to the width. When the width is not a multiple of 2, the
    // path ends up to 2px short of it.
    val step = 2f  // Draw point every 2 pixels for smooth curve

    var x = 0f
    while (x <= width) {
        // Adding the offset to x moves each crest toward smaller x as the offset grows. The wave
        // therefore scrolls toward the start of the bar.
        val y = centerY + kotlin.math.sin((x + offsetPixels) * frequency) * waveHeight
        points.add(Offset(x, y))
        x += step
    }

    // Only empty when the width is negative. The caller passes only positive widths, so at least
    // the point at x = 0 exists.
    if (points.isEmpty()) return

    // Create smooth path using quadratic bezier curves
    path.moveTo(points.first().x, points.first().y)

    for (i in 1 until points.size) {
        val currentPoint = points[i]
        val previousPoint = points[i - 1]

        // Control point for smooth curve
        val controlX = (previousPoint.x + currentPoint.x) / 2f

        // The control point sits at the midpoint x but at the previous point's y. Each 2px segment
        // leaves the previous sample level and bends toward the next one.
        path.quadraticTo(
            controlX, previousPoint.y,
            currentPoint.x, currentPoint.y
        )
    }

    // Draw the wavy path
    drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = thickness,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}

/**
 * Sample waveform generator for demo purposes
 */
private val sampleWaveform = FloatArray(100) { index ->
    val t = index.toFloat() / 100f
    (0.3f + 0.5f * kotlin.math.sin(t * 20f) + 0.2f * kotlin.math.sin(t * 7f))
        .coerceIn(0.05f, 1f)
}

@Preview
@Composable
private fun WavyProgressIndicatorPreview() {
    MaterialTheme {
        // The preview's progress and playing state live here, so dragging the bar or pressing the
        // button recomposes the indicator with new values.
        var progress by remember { mutableStateOf(0.45f) }
        var isPlaying by remember { mutableStateOf(true) }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Text("Wavy Progress Indicator", style = MaterialTheme.typography.titleMedium)

            Text(
                "Playing: ${(progress * 100).toInt()}%",
                style = MaterialTheme.typography.bodyMedium
            )

            // Dragging writes straight back into the preview state, so the percentage text updates
            // while the finger moves.
            WavyAudioProgressIndicator(
                progress = progress,
                onProgressChange = { progress = it },
                isPlaying = isPlaying,
                modifier = Modifier.height(32.dp)
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                androidx.compose.material3.Button(
                    onClick = { isPlaying = !isPlaying }
                ) {
                    Text(if (isPlaying) "Pause" else "Play")
                }
                // Mirrors the isPlaying flag that sets the wave amplitude of both preview bars.
                Text("Mode: ${if (isPlaying) "Wavy" else "Paused (Flat)"}")
            }

            HorizontalDivider()

            Text("Chapter Progress", style = MaterialTheme.typography.titleSmall)
            // Chapter progress is kept apart from the main progress, but it shares the same
            // isPlaying toggle.
            var chapterProgress by remember { mutableStateOf(0.3f) }

            WavyChapterProgressIndicator(
                progress = chapterProgress,
                onProgressChange = { chapterProgress = it },
                isPlaying = isPlaying,
                modifier = Modifier.height(24.dp)
            )
        }
    }
}

@Preview
@Composable
private fun MarkerProgressIndicatorPreview() {
    MaterialTheme {
        var markerProgress by remember { mutableStateOf(0.6f) }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Text("Marker Progress (End Style)", style = MaterialTheme.typography.titleSmall)

            // Uses DEFAULT mode, so only a vertical line at the fill end is drawn.
            MarkerProgressIndicator(
                progress = markerProgress,
                onProgressChange = { markerProgress = it },
                modifier = Modifier.height(40.dp)
            )
        }
    }
}

@Preview
@Composable
private fun WaveformProgressIndicatorPreview() {
    MaterialTheme {
        var waveformProgress by remember { mutableStateOf(0.5f) }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Text("Waveform Progress", style = MaterialTheme.typography.titleSmall)

            // Passes the 100-sample demo array, so the bar branch is used instead of the fallback
            // track.
            WaveformProgressIndicator(
                progress = waveformProgress,
                waveformData = sampleWaveform,
                onProgressChange = { waveformProgress = it },
                modifier = Modifier.height(48.dp)
            )
        }
    }
}
