/*
 * Draws a skin's progress-bar element and turns the user's seeks into action strings for onAction.
 * Render picks colours, visual style and marker mode from the element, and binds the bar to either
 * chapter or whole-book position. The waveform style is drawn here on a Canvas with seeded bars.
 * The other styles use a Slider, WavyProgressIndicator or MarkerProgressIndicator when
 * interactive, and a LinearProgressIndicator otherwise. Jump-lock state from LocalJumpLockState
 * disables seeking and adds a dimming indicator and a hold-to-unlock overlay, which is placed last
 * so it sits above the bar.
 */
package com.draroren.librarian.ui.screens.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.draroren.librarian.domain.player2.ColorTheme
import com.draroren.librarian.domain.player2.SkinElement
import com.draroren.librarian.ui.components.MarkerProgressIndicator
import com.draroren.librarian.ui.components.ProgressBarMode
import com.draroren.librarian.ui.components.WavyProgressIndicator
import com.draroren.librarian.ui.components.interactionModifier
import kotlin.math.abs
import kotlin.random.Random

/**
 * Stateless apart from the theme, which is used to turn the element's themeable colour keys into
 * colours.
 */
internal class ProgressBarRenderer(
    private val theme: ColorTheme,
) : ElementRenderer {

    @Composable
    override fun Render(
        element: SkinElement,
        playbackState: PlaybackState,
        onAction: (String) -> Unit,
        scaleX: Float,
        scaleY: Float,
        parentBackground: Color?,
    ) {
        val themeable = element.themeable
        // Falls back to blue and gray when the element has no themeable map, lacks the key, or the
        // key resolves to null.
        val activeColor = themeable?.get("activeColor")?.let { getThemeColor(it, theme) } ?: Color.Blue
        val inactiveColor = themeable?.get("inactiveColor")?.let { getThemeColor(it, theme) } ?: Color.Gray

        // Bind progress to the appropriate data source
        val progress = when (element.dataBinding) {
            "chapter.position" -> playbackState.chapterPosition
            "playback.position" -> playbackState.position
            else -> playbackState.position
        }

        val progressBarStyle = resolveProgressBarVisualStyle(element.progressBarStyle)
        val progressBarMode = resolveProgressBarMode(element.progressBarMode)
        // The prefix follows the same binding as the progress, so the emitted action matches what
        // the bar shows: dragging a chapter-bound bar to a quarter emits "seek-chapter:0.25", and
        // any other binding emits "seek:0.25".
        val seekPrefix = if (element.dataBinding == "chapter.position") "seek-chapter:" else "seek:"
        val backgroundColor = resolveBackgroundColor(element, theme)
        // With no background colour the box stays transparent and the parent shows through.
        val modifier = Modifier.fillMaxSize().let { if (backgroundColor != null) it.background(backgroundColor) else it }

        val jumpState = LocalJumpLockState.current
        // False when no jump-lock state is provided, so seeking stays enabled.
        val isSkipLocked = jumpState?.isLocked == true
        // Remembered so the same scope is reused across recompositions; it is handed to the
        // overlay's tap handler.
        val coroutineScope = rememberCoroutineScope()

        BoxWithConstraints(modifier = modifier) {
            val density = LocalDensity.current
            val boxWidthPx = with(density) { maxWidth.toPx() }
            val boxHeightPx = with(density) { maxHeight.toPx() }

            // This branch returns early, so the waveform never gets the dim-progress slider
            // indicator below, only the unlock overlay.
            if (progressBarStyle == ProgressBarVisualStyle.WAVEFORM) {
                val interact = element.interactive == true
                val barCount = 100
                // Seeding by book id gives each book its own fixed bar pattern; 7 is used when
                // there is no id.
                val seed = playbackState.bookId?.toLong() ?: 7L
                val bookDurationMs = playbackState.totalDurationMs
                val progressChapters = playbackState.chapters

                // Progress under the finger while dragging; null when not dragging.
                var dragProgress by remember { mutableStateOf<Float?>(null) }
                // While dragging, the bars follow the finger rather than the last bound position.
                val visualProgress = (dragProgress ?: progress).coerceIn(0f, 1f)

                val sliderLockedStyle = jumpState?.config?.sliderLockedStyle ?: "dim-progress"
                // With "dim-progress" only played bars are dimmed, with "dim-track" only unplayed
                // bars are dimmed, and any other style value dims both; nothing is dimmed when
                // unlocked.
                val dimProgress = isSkipLocked && sliderLockedStyle != "dim-track"
                val dimTrack = isSkipLocked && sliderLockedStyle != "dim-progress"

                // Stable amplitudes — memoized so they don't re-randomize on recompose.
                val amplitudes = remember(seed, bookDurationMs, progressChapters) {
                    // The same seed yields the same sequence, so heights between 0.4 and 1.0 of
                    // the maximum stay fixed for a book.
                    val rng = Random(seed)
                    val arr = FloatArray(barCount) { 0.4f + rng.nextFloat() * 0.6f }

                    // Mark chapter starts with a short bar, skipping bars close to either edge.
                    val canSuppressBoundaryMarkers = bookDurationMs > 0L &&
                        progressChapters.size > 1 &&
                        barCount / progressChapters.size >= 5
                    // Markers need a known duration, at least two chapters and five or more bars
                    // per chapter: 20 chapters pass (100 / 20 = 5), while 21 do not (integer 100 /
                    // 21 = 4).
                    if (canSuppressBoundaryMarkers) {
                        // The first chapter is skipped.
                        for (ch in progressChapters.drop(1)) {
                            // A chapter starting at 30 minutes of a 120-minute book gives 0.25 ×
                            // 100 = 25, so bar 25 is set to 0.2, shorter than any random bar,
                            // whose minimum is 0.4.
                            val exactCenter = (ch.startTimeMs.toFloat() / bookDurationMs) * barCount
                            val barIndex = exactCenter.toInt().coerceIn(0, barCount - 1)
                            // Bars 0–2 and 97–99 are never marked.
                            if (barIndex >= 3 && barIndex <= barCount - 4) {
                                arr[barIndex] = 0.2f
                            }
                        }
                    }
                    arr
                }

                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (interact) {
                                // Each progress change emits a seek, while dragProgress mirrors
                                // the drag and is cleared at drag end so bound progress takes over
                                // again.
                                interactionModifier(
                                    onProgressChange = { p -> onAction("$seekPrefix$p") },
                                    enabled = !isSkipLocked,
                                    onDragEnd = { dragProgress = null },
                                    onDragProgress = { p -> dragProgress = p },
                                )
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    val w = size.width
                    val h = size.height
                    val cy = h / 2f
                    val progressX = w * visualProgress

                    // A 300 px canvas gives a 3 px step and a 1.35 px stroke, with bar i centred
                    // at (i + 0.5) × 3.
                    val stepX = w / barCount
                    val barWidth = stepX * 0.45f
                    // The tallest bar spans 92% of the canvas height.
                    val maxHalfHeight = cy * 0.92f
                    for (i in 0 until barCount) {
                        val halfHeight = amplitudes[i] * maxHalfHeight
                        val sx = (i + 0.5f) * stepX
                        // A bar counts as played once its centre is at or left of the progress x.
                        // For progress 0.5 at 300 px, progressX is 150: bars 0–49 (centres up to
                        // 148.5) are active and bar 50 (151.5) is not.
                        val isActive = sx <= progressX
                        
                        val inTrack = isActive
                        val barColor = (if (inTrack) activeColor else inactiveColor)
                        val dim = if (inTrack) dimProgress else dimTrack
                        // Dimming keeps the colour but cuts its alpha to 40%.
                        val drawColor = if (dim) barColor.copy(alpha = barColor.alpha * 0.4f) else barColor

                        drawLine(
                            color = drawColor,
                            start = Offset(sx, cy - halfHeight),
                            end = Offset(sx, cy + halfHeight),
                            strokeWidth = barWidth,
                            cap = StrokeCap.Round,
                        )
                    }
                }

                JumpLockOverlayBox(
                    jumpState = jumpState,
                    coroutineScope = coroutineScope,
                )
                return@BoxWithConstraints
            }

            if (element.interactive == true) {
                when (progressBarStyle) {
                    ProgressBarVisualStyle.SLIDER -> {
                        // A local copy lets the thumb move freely during a drag. It is initialised
                        // from progress only once, and is later synced by the effect below.
                        var sliderValue by remember { mutableStateOf(progress) }
                        var isDragging by remember { mutableStateOf(false) }

                        // Resyncs only when the user isn't dragging and the bound value differs by
                        // more than 0.01, so playback updates don't yank the track mid-drag.
                        LaunchedEffect(progress) {
                            if (!isDragging && abs(sliderValue - progress) > 0.01f) {
                                sliderValue = progress
                            }
                        }

                        Box(modifier = Modifier.fillMaxSize().clipToBounds()) {
                            Slider(
                                value = sliderValue,
                                onValueChange = {
                                    isDragging = true
                                    sliderValue = it
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.Center),
                                enabled = !isSkipLocked,
                                onValueChangeFinished = {
                                    isDragging = false
                                    onAction("$seekPrefix$sliderValue")
                                },
                                colors = SliderDefaults.colors(
                                    thumbColor = Color.Transparent,
                                    activeTrackColor = activeColor,
                                    inactiveTrackColor = inactiveColor,
                                    disabledThumbColor = Color.Transparent,
                                    disabledActiveTrackColor = activeColor,
                                    disabledInactiveTrackColor = inactiveColor
                                )
                            )
                        }
                    }
                    ProgressBarVisualStyle.WAVY -> {
                        // Skin values, defaulting to 4, 60 and 2, are multiplied by the scale
                        // factors and then used as dp: amplitude 4 at scaleY 1.5 becomes 6 dp.
                        val waveAmplitude = (element.waveAmplitude ?: 4) * scaleY
                        val waveLength = (element.waveLength ?: 60) * scaleX
                        val waveSpeed = (element.waveSpeed ?: 2) * scaleX

                        WavyProgressIndicator(
                            progress = progress,
                            onProgressChange = { p -> onAction("$seekPrefix$p") },
                            modifier = Modifier.fillMaxSize(),
                            enabled = !isSkipLocked,
                            isPlaying = playbackState.isPlaying,
                            mode = progressBarMode,
                            waveHeight = waveAmplitude.dp,
                            waveLength = waveLength.dp,
                            activeColor = activeColor,
                            inactiveColor = inactiveColor,
                            waveVelocity = waveSpeed.dp,
                        )
                    }
                    ProgressBarVisualStyle.MARKER -> {
                        MarkerProgressIndicator(
                            progress = progress,
                            onProgressChange = { p -> onAction("$seekPrefix$p") },
                            modifier = Modifier.fillMaxSize(),
                            enabled = !isSkipLocked,
                            isPlaying = playbackState.isPlaying,
                            mode = progressBarMode,
                            activeColor = activeColor,
                            inactiveColor = inactiveColor,
                        )
                    }
                    else -> {}
                }
            } else {
                // Non-interactive bars use this plain indicator whatever style was named, since
                // the waveform branch has already returned.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxSize(),
                    color = activeColor,
                    trackColor = inactiveColor,
                )
            }

            // Jump-lock slider indicator, driven by the bound progress
            JumpLockSliderIndicator(
                boxScope = this,
                jumpState = jumpState,
                progress = progress,
                activeColor = activeColor,
                inactiveColor = inactiveColor,
            )

            // Placed after the bar and indicator so it sits on top of both.
            JumpLockOverlayBox(
                jumpState = jumpState,
                coroutineScope = coroutineScope,
            )
        }
    }
}

/** The style named by a skin ("wavy", "marker", "waveform", "slider"); unknown or unset is WAVY. */
private fun resolveProgressBarVisualStyle(style: String?): ProgressBarVisualStyle =
    ProgressBarVisualStyle.entries.firstOrNull { it.name.equals(style, ignoreCase = true) } ?: ProgressBarVisualStyle.WAVY

/** The marker mode named by a skin ("default", "tall_marker"/"tall-marker", "no_marker"); unknown is DEFAULT. */
private fun resolveProgressBarMode(mode: String?): ProgressBarMode =
    ProgressBarMode.entries.firstOrNull { it.name.equals(mode?.replace('-', '_'), ignoreCase = true) } ?: ProgressBarMode.DEFAULT

/**
 * While jump lock is on, covers the bar so a tap cannot seek; holding it unlocks (with the
 * countdown shown in its centre).
 */
@Composable
private fun JumpLockOverlayBox(jumpState: JumpLockState?, coroutineScope: CoroutineScope) {
    // Draws nothing when there is no lock state or the lock is off.
    if (jumpState?.isLocked != true) return
    Box(
        modifier = Modifier.fillMaxSize().pointerInput(jumpState, JumpLockTapHandler(jumpState, coroutineScope)),
        contentAlignment = Alignment.Center,
    ) {
        // The countdown text appears only while countdownSeconds is non-null.
        jumpState.countdownSeconds?.let { Text("$it", color = Color.White) }
    }
}

/**
 * While jump lock is on and the skin's slider style is "dim-progress", dims the bar and draws
 * the bound progress as a thin line.
 */
@Composable
private fun JumpLockSliderIndicator(
    boxScope: BoxScope,
    jumpState: JumpLockState?,
    progress: Float,
    activeColor: Color,
    inactiveColor: Color,
) {
    // Any other locked style relies on the bar's own dimming instead.
    if (jumpState?.isLocked != true || jumpState.config.sliderLockedStyle != "dim-progress") return
    with(boxScope) {
        // matchParentSize covers the bar's box without affecting its measured size.
        Canvas(Modifier.matchParentSize()) {
            drawRect(inactiveColor.copy(alpha = 0.5f))
            // Progress 0.3 on a 200 px box draws a 60 px half-alpha active strip over the
            // half-alpha inactive one; progress outside 0..1 is clamped.
            drawRect(activeColor.copy(alpha = 0.5f), size = size.copy(width = size.width * progress.coerceIn(0f, 1f)))
        }
    }
}
